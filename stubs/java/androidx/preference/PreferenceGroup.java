/*
 * Stand-in for androidx.preference.PreferenceGroup: findPreference searches the children
 * recursively.
 */
package androidx.preference;

import java.util.ArrayList;

public class PreferenceGroup extends Preference {

    public final ArrayList<Preference> mChildren = new ArrayList<>();

    public void addPreference(Preference preference) {
        mChildren.add(preference);
    }

    public int getPreferenceCount() {
        return mChildren.size();
    }

    public Preference getPreference(int index) {
        return mChildren.get(index);
    }

    /**
     * A null key gives null in this stub, unlike androidx, which throws IllegalArgumentException.
     */
    public Preference findPreference(CharSequence key) {
        if (key == null) {
            return null;
        }
        if (key.toString().equals(mKey)) {
            return this;
        }
        for (Preference child : mChildren) {
            Preference found = child instanceof PreferenceGroup
                    ? ((PreferenceGroup) child).findPreference(key)
                    : (key.toString().equals(child.mKey) ? child : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
