/*
 * Stand-in for androidx.fragment.app.Fragment; the manager (FragmentManagerImpl) calls its
 * lifecycle methods. The accessors getActivity and getContext also keep the shrunk names e() and
 * i(), which the app still calls. No field may be named like a top-level package (subclasses call
 * d.b..., app....).
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    /** mFragmentManager: set while the fragment is active (added or on the back stack). */
    public FragmentManagerImpl mFragmentManager;
    public boolean mCalled, mRetainInstance, mRetainInstanceChangedWhileDetached;

    // manager-owned state
    public FragmentActivity mHost;
    public View mView;
    public String mTag;
    public int mContainerId;
    /** 0 none, 1 created, 2 view created, 3 started, 4 resumed. */
    public int mState;

    public Fragment() {
    }

    // ---- accessors, both names ----
    public FragmentActivity getActivity() {
        return mHost;
    }

    public FragmentActivity e() {
        return getActivity();
    }

    public Context getContext() {
        return mHost;
    }

    public Context i() {
        return getContext();
    }

    public Resources getResources() {
        // With no host getContext is null and this throws NullPointerException; AndroidX goes
        // through requireContext, which throws IllegalStateException.
        return getContext().getResources();
    }

    public String getString(int resId) {
        return getResources().getString(resId);
    }

    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public View getView() {
        return mView;
    }

    public void startActivity(Intent intent) {
        mHost.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mHost.startActivityFromFragment(this, intent, requestCode);
    }

    // ---- lifecycle (called by the manager) ----
    public void onCreate(Bundle savedInstanceState) {
        mCalled = true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
        mCalled = true;
    }

    public void onResume() {
        mCalled = true;
    }

    public void onPause() {
        mCalled = true;
    }

    public void onStop() {
        mCalled = true;
    }

    public void onDestroyView() {
        mCalled = true;
    }

    public void onDestroy() {
        mCalled = true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // ---- options menu (every fragment counts as having one) ----
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * There is no setHasOptionsMenu: FragmentActivity calls these menu methods on every added
     * fragment with a view, where AndroidX calls them only on fragments that asked for an options
     * menu and are menu-visible.
     */
    public void onPrepareOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
