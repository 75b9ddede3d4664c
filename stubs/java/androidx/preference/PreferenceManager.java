/*
 * Stand-in for androidx.preference.PreferenceManager, which PreferenceFragmentCompat keeps: the
 * screen shown and findPreference.
 */
package androidx.preference;

public class PreferenceManager {

    public PreferenceScreen mPreferenceScreen;

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }
}
