/*
 * Stand-in for c.b.k.m, the shrunk AppCompatActivity: a FragmentActivity whose support action bar
 * wraps the framework action bar of the theme.
 */
package c.b.k;

import android.app.ActionBar;

public class m extends c.l.a.e_2 {

    public a_2 mSupportActionBar;

    /** getSupportActionBar: null when the theme has no action bar. */
    public a_2 getSupportActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return null;
        }
        if (mSupportActionBar == null || mSupportActionBar.mBar != actionBar) {
            mSupportActionBar = new a_2(actionBar);
        }
        return mSupportActionBar;
    }
}
