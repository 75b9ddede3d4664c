/*
 * Stand-in for androidx.preference.Preference: key, title, summary and a click listener.
 * setIconSpaceReserved is cosmetic, stored only.
 */
package androidx.preference;

public class Preference {

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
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

    public void setIconSpaceReserved(boolean iconSpaceReserved) {
        mIconSpaceReserved = iconSpaceReserved;
    }

    /**
     * Calls the listener with no enabled or selectable check and no intent or fragment launch,
     * whereas androidx skips disabled preferences first.
     */
    public void performClick() {
        if (mClickListener != null) {
            mClickListener.onPreferenceClick(this);
        }
    }
}
