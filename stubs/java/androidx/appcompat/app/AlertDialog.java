/*
 * Stand-in for androidx.appcompat.app.AlertDialog, built on android.app.AlertDialog. The Builder
 * keeps its parameters in a public AlertController.b_2 named a, which the shrunk builder
 * c.b.k.l.a_2 shares.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        public AlertController.b_2 a;
        public int mTheme;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            a = new AlertController.b_2(context);
            mTheme = themeResId;
        }

        public Builder setTitle(int titleId) {
            a.mTitle = a.a.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            a.mMessage = a.a.getText(messageId);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            a.mPositiveText = a.a.getText(textId);
            a.mPositiveListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            a.mCancelable = cancelable;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            a.mOnDismissListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(a.a, mTheme);
            a.apply(dialog);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
