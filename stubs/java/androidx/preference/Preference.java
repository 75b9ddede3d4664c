/*
 * Stand-in for androidx.preference.Preference: key, title, summary and a click listener
 * (a(d_2) = setOnPreferenceClickListener). f(boolean) is cosmetic (icon space), stored only.
 */
package androidx.preference;

public class Preference {

    /** OnPreferenceClickListener. */
    public interface d_2 {
        boolean a(Preference preference);
    }

    public String mKey;
    public CharSequence mTitle;
    public CharSequence mSummary;
    public d_2 mClickListener;
    public boolean mIconSpaceReserved = true;

    public String getKey() {
        return mKey;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public CharSequence getSummary() {
        return mSummary;
    }

    public void a(d_2 listener) {
        mClickListener = listener;
    }

    public void f(boolean iconSpaceReserved) {
        mIconSpaceReserved = iconSpaceReserved;
    }

    public void performClick() {
        if (mClickListener != null) {
            mClickListener.a(this);
        }
    }
}
