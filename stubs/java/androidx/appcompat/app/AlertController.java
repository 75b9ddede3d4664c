/*
 * Stand-in for androidx.appcompat.app.AlertController; only its nested AlertParams is used:
 * SettingsFragment sets mNegativeButtonText and mNegativeButtonListener by hand.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertController {

    public static class AlertParams {
        public Context mContext;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;

        public CharSequence mTitle;
        public CharSequence mMessage;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public boolean mCancelable = true;
        public DialogInterface.OnDismissListener mOnDismissListener;

        public AlertParams(Context context) {
            mContext = context;
        }

        /** Puts the parameters on a dialog before it is shown. */
        public void apply(android.app.AlertDialog dialog) {
            // In AndroidX apply fills an AlertController, and Builder.create sets the cancelable
            // flag and dismiss listener; here all of it is put on the framework dialog in this
            // method.
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mPositiveButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveButtonText, mPositiveButtonListener);
            }
            if (mNegativeButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonText, mNegativeButtonListener);
            }
            dialog.setCancelable(mCancelable);
            if (mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnDismissListener(mOnDismissListener);
        }
    }
}
