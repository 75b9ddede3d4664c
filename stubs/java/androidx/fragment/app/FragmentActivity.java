/*
 * Stand-in for androidx.fragment.app.FragmentActivity: hosts the fragments of FragmentManagerImpl, takes them
 * through the activity's lifecycle, routes the options menu, Back and activity results to them.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

public class FragmentActivity extends Activity {

    public final FragmentManagerImpl mFragments = new FragmentManagerImpl(this);
    /** Fragments waiting for the result of startActivityForResult, by request code. */
    public final SparseArray<Fragment> mResultFragments = new SparseArray<>();

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragments.dispatchState(2);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.dispatchState(3);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.dispatchState(4);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatchState(3);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatchState(2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatchState(0);
    }

    /** Pops the back stack synchronously when it has entries, else finishes. */
    @Override
    public void onBackPressed() {
        if (mFragments.getBackStackEntryCount() > 0) {
            mFragments.popBackStackImmediate();
        } else {
            finish();
        }
    }

    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        // The code reaches the activity unchanged and the fragment is kept under it alone, so a
        // later start with the same code replaces it; AndroidX tracks each fragment start apart
        // from the activity's own codes.
        if (requestCode != -1) {
            mResultFragments.put(requestCode, fragment);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = mResultFragments.get(requestCode);
        if (fragment != null) {
            mResultFragments.remove(requestCode);
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean show = super.onCreateOptionsMenu(menu);
        for (Fragment fragment : mFragments.withViews()) {
            fragment.onCreateOptionsMenu(menu, getMenuInflater());
            show = true;
        }
        return show;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean show = super.onPrepareOptionsMenu(menu);
        for (Fragment fragment : mFragments.withViews()) {
            fragment.onPrepareOptionsMenu(menu);
            show = true;
        }
        return show;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }
        // Every feature id reaches onOptionsItemSelected here, context menu items too; AndroidX
        // sends only options panel items there.
        for (Fragment fragment : mFragments.withViews()) {
            if (fragment.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }
}
