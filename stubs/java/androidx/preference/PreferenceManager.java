/*
 * Stand-in for the preference manager that c.s.f_2 keeps in its field Z: the screen shown (i)
 * and a(CharSequence) = findPreference.
 */
package androidx.preference;

public class PreferenceManager {

    public PreferenceScreen i;

    public Preference a(CharSequence key) {
        return i == null ? null : i.findPreference(key);
    }
}
