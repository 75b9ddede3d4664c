/*
 * Stand-in for c.b.k.l, the shrunk AlertDialog: b(int) = getButton. Its builder a_2 shares the
 * androidx Builder's parameters (public field a): b(int) = setTitle, a(int) = setMessage,
 * a(int, listener) = setPositiveButton, a() = create.
 */
package c.b.k;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

public class l extends androidx.appcompat.app.AlertDialog {

    public l(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** getButton. */
    public Button b(int whichButton) {
        return getButton(whichButton);
    }

    public static class a_2 extends androidx.appcompat.app.AlertDialog.Builder {

        public a_2(Context context, int themeResId) {
            super(context, themeResId);
        }

        public a_2 b(int titleId) {
            setTitle(titleId);
            return this;
        }

        public a_2 a(int messageId) {
            setMessage(messageId);
            return this;
        }

        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            setPositiveButton(textId, listener);
            return this;
        }

        public l a() {
            l dialog = new l(a.a, mTheme);
            a.apply(dialog);
            return dialog;
        }
    }
}
