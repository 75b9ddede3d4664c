/*
 * Stand-in for c.b.k.a_2, the shrunk support ActionBar, handing on to the framework ActionBar.
 * The four display switches (e, c, f, d) are all called with true; which shrunk letter was which
 * switch is not known, so each is given one of them; d = home-as-up, whose android.R.id.home
 * the activity handles.
 */
package c.b.k;

import android.app.ActionBar;
import android.view.View;

public class a_2 {

    public final ActionBar mBar;

    public a_2(ActionBar bar) {
        mBar = bar;
    }

    /** setTitle. */
    public void a(CharSequence title) {
        mBar.setTitle(title);
    }

    /** setCustomView. */
    public void a(View view) {
        mBar.setCustomView(view);
    }

    /** show. */
    public void i() {
        mBar.show();
    }

    public void e(boolean showHome) {
        mBar.setDisplayShowHomeEnabled(showHome);
    }

    public void c(boolean showCustom) {
        mBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void f(boolean useLogo) {
        mBar.setDisplayUseLogoEnabled(useLogo);
    }

    public void d(boolean homeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }
}
