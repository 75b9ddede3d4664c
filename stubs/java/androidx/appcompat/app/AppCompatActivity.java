/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity: a FragmentActivity whose support action bar
 * wraps the framework action bar of the theme.
 */
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    public ActionBar mSupportActionBar;

    /** Null when the theme has no action bar. */
    public ActionBar getSupportActionBar() {
        // Wraps getActionBar(); AndroidX returns the action bar of its AppCompatDelegate.
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return null;
        }
        if (mSupportActionBar == null || mSupportActionBar.mBar != actionBar) {
            mSupportActionBar = new ActionBar(actionBar);
        }
        return mSupportActionBar;
    }
}
