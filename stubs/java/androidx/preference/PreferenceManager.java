/*
 * Stand-in for the preference manager that PreferenceFragmentCompat keeps in its field Z: the screen shown (i)
 * and a(CharSequence) = findPreference.
 */
package androidx.preference;

public class PreferenceManager {

    public PreferenceScreen i;

    public Preference a(CharSequence key) {
        return i == null ? null : i.findPreference(key);
    }
}
