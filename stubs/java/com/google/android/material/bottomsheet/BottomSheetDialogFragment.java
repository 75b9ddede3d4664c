/*
 * Stand-in for com.google.android.material.bottomsheet.BottomSheetDialogFragment. show(manager,
 * tag) adds it without a container; on start its view, from onCreateView(inflater, null, null), is
 * shown at the bottom of an android.app.Dialog. dismissInternal closes the dialog and removes the
 * fragment; closing the dialog otherwise (Back, outside touch) does the same.
 */
package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class BottomSheetDialogFragment extends Fragment {

    public Dialog mDialog;
    public boolean mDismissed;

    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.doAddOp(0, this, tag, FragmentTransaction.OP_ADD);
        transaction.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialog == null) {
            View view = onCreateView(e().getLayoutInflater(), null, null);
            mDialog = new Dialog(e());
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (view != null) {
                mDialog.setContentView(view);
            }
            mView = view;
            Window window = mDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mDialog.setOnDismissListener(dialog -> dismissInternal(true, true));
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

    /**
     * Material offers dismiss and dismissAllowingStateLoss instead; here allowStateLoss is ignored
     * and the removal always uses commit, never commitAllowingStateLoss.
     */
    public void dismissInternal(boolean allowStateLoss, boolean fromOnDismiss) {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        if (mDialog != null && !fromOnDismiss) {
            mDialog.dismiss();
        }
        mDialog = null;
        if (mFragmentManager != null) {
            mFragmentManager.beginTransaction().remove(this).commit();
        }
    }
}
