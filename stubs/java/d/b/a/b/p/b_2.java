/*
 * Stand-in for d.b.a.b.p.b_2, the shrunk BottomSheetDialogFragment. show(manager, tag) adds it
 * without a container; on start its view, from a(inflater, null, null), is shown at the bottom of
 * an android.app.Dialog. a(boolean, boolean) = dismissInternal closes the dialog and removes the
 * fragment; closing the dialog otherwise (Back, outside touch) does the same.
 */
package d.b.a.b.p;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class b_2 extends Fragment {

    public Dialog mDialog;
    public boolean mDismissed;

    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        ((c.l.a.j) manager).a().a(0, this, tag, 1).a();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialog == null) {
            View view = a(e().getLayoutInflater(), null, null);
            mDialog = new Dialog(e());
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (view != null) {
                mDialog.setContentView(view);
            }
            mView = view;
            Window window = mDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mDialog.setOnDismissListener(dialog -> a(true, true));
        }
        mDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDialog != null) {
            mDismissed = true;
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /** dismissInternal(allowStateLoss, fromOnDismiss). */
    public void a(boolean allowStateLoss, boolean fromOnDismiss) {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        if (mDialog != null && !fromOnDismiss) {
            mDialog.dismiss();
        }
        mDialog = null;
        if (s_2 != null) {
            s_2.a().remove(this).a();
        }
    }
}
