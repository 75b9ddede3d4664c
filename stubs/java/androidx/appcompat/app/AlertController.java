/*
 * Stand-in for androidx.appcompat.app.AlertController; only its nested AlertParams is used, under
 * the shrunk name b_2 with the fields a (mContext), l (mNegativeButtonText) and
 * n (mNegativeButtonListener), which SettingsFragment sets by hand.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertController {

    public static class b_2 {
        public Context a;
        public CharSequence l;
        public DialogInterface.OnClickListener n;

        public CharSequence mTitle;
        public CharSequence mMessage;
        public CharSequence mPositiveText;
        public DialogInterface.OnClickListener mPositiveListener;
        public boolean mCancelable = true;
        public DialogInterface.OnDismissListener mOnDismissListener;

        public b_2(Context context) {
            a = context;
        }

        /** Puts the parameters on a dialog before it is shown. */
        public void apply(android.app.AlertDialog dialog) {
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mPositiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (l != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, l, n);
            }
            dialog.setCancelable(mCancelable);
            if (mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnDismissListener(mOnDismissListener);
        }
    }
}
