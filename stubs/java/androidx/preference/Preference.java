/*
 * Stand-in for androidx.preference.Preference: key, title, summary and a click listener (the
 * listener's a(Preference) = onPreferenceClick). f(boolean) = setIconSpaceReserved is cosmetic,
 * stored only.
 */
package androidx.preference;

public class Preference {

    public interface OnPreferenceClickListener {
        boolean a(Preference preference);
    }

    public String mKey;
    public CharSequence mTitle;
    public CharSequence mSummary;
    public OnPreferenceClickListener mClickListener;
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

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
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
