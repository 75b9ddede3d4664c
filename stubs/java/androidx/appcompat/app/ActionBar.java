/*
 * Stand-in for androidx.appcompat.app.ActionBar, handing on to the framework ActionBar. Its members
 * keep the shrunk names the app calls: a(CharSequence) = setTitle, a(View) = setCustomView,
 * i() = show, and four display switches (e, c, f, d), all called with true; which letter was which
 * switch is not known, so each is given one of them; d = home-as-up, whose android.R.id.home the
 * activity handles.
 */
package androidx.appcompat.app;

import android.view.View;

public class ActionBar {

    public final android.app.ActionBar mBar;

    public ActionBar(android.app.ActionBar bar) {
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
