/*
 * Stand-in for androidx.appcompat.app.ActionBar, handing on to the framework ActionBar. The four
 * display switches keep the shrunk names the app calls (e, c, f, d), all called with true; which
 * letter was which switch is not known, so each is given one of them; d = home-as-up, whose
 * android.R.id.home the activity handles.
 */
package androidx.appcompat.app;

import android.view.View;

/**
 * Concrete here, each call forwarded to the framework bar in mBar; the AndroidX class is abstract.
 */
public class ActionBar {

    public final android.app.ActionBar mBar;

    public ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void setTitle(CharSequence title) {
        mBar.setTitle(title);
    }

    public void setCustomView(View view) {
        mBar.setCustomView(view);
    }

    public void show() {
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
