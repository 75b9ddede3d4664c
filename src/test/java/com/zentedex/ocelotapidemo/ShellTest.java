/*
 * Tests the activity shell: which screen opens first depending on a stored login, bottom-bar tab
 * switching, Back and the action bar's up button. frag finds fragments by tag, and tap clicks a
 * bar item and settles the looper. assertShows requires exactly one screen in the content area
 * with the bar and the activity's selectedNavId both on that item. assertHome adds an empty back
 * stack, a visible bar and an activity that is not finishing, so every return home is checked the
 * same way.
 */
package com.zentedex.ocelotapidemo;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toolbar;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.ocelot.ocelotapidemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.AppRun;
import app.login.FilterSettings;
import app.login.FilterStateFragment;
import app.login.LogFragment;
import app.login.LoginFragment;
import app.login.ProvisionView;
import app.login.SettingsFragment;
import app.login.StoreFragment;
import app.session.TokenStore;

/** Jobs 1 and 2: the start screen by stored login, the bottom bar, Back and the up button. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    static Fragment frag(ObviousDemoActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static FilterStateFragment state(ObviousDemoActivity a) {
        return (FilterStateFragment) frag(a, "STATE_FRAG");
    }

    static void tap(ObviousDemoActivity a, int item) throws Exception {
        a.findViewById(item).performClick();
        AppRun.settle();
    }

    /** Asserts the tab's fragment is the one screen in the content area and its item is selected. */
    static Fragment assertShows(ObviousDemoActivity a, int item, Class<?> screen) {
        // The tag comes from the activity's fragmentTags map, so tab ids and fragment tags are
        // tied through it.
        Fragment f = frag(a, ObviousDemoActivity.fragmentTags.get(item));
        assertTrue(screen.isInstance(f));
        ViewGroup content = a.findViewById(R.id.mainnav_content);
        // Exactly one child, and it is the fragment's own view, so a previous tab's view must have
        // been removed, not merely hidden.
        assertEquals(1, content.getChildCount());
        assertSame(f.getView(), content.getChildAt(0));
        // Both the bar's selection and the activity's own selectedNavId must agree with the item.
        assertEquals(item, a.bottomNav.getSelectedItemId());
        assertEquals(item, a.selectedNavId);
        return f;
    }

    static void assertHome(ObviousDemoActivity a, Fragment home) {
        assertSame(home, assertShows(a, R.id.navigation_home, ProvisionView.class));
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, a.bottomNav.getVisibility());
        assertFalse(a.isFinishing());
    }

    /** Clicks the action bar's up button (the toolbar's navigation button). */
    static void pressUp(ObviousDemoActivity a) throws Exception {
        // The up button lives in the platform's action_bar toolbar, found by its framework id;
        // every ImageButton child is clicked, and performClick returning true shows a listener
        // handled it.
        Toolbar bar = a.getWindow().getDecorView().findViewById(
                a.getResources().getIdentifier("action_bar", "id", "android"));
        for (int n = 0; n < bar.getChildCount(); n++) {
            if (bar.getChildAt(n) instanceof ImageButton) {
                assertTrue(bar.getChildAt(n).performClick());
            }
        }
        AppRun.settle();
    }

    @Test
    public void freshStartShowsLoginUnderSettingsWithoutBar() throws Exception {
        // A null email starts with no remembered login.
        ObviousDemoActivity a = AppRun.start(null).get();
        assertTrue(frag(a, "SETTINGS_FRAG") instanceof LoginFragment);
        assertEquals(R.id.navigation_settings, a.selectedNavId);
        // The bar stays hidden while the login screen shows, even though Settings is the selected
        // item.
        assertEquals(View.GONE, a.bottomNav.getVisibility());
        assertTrue(a.findViewById(R.id.loginbutton).isShown());
        assertNull(TokenStore.accessToken);
        assertFalse(state(a).restored);
        // With nothing stored, state is not restored and demoMode is on.
        assertTrue(state(a).demoMode);
        // no remembered filter: the defaults stay
        assertEquals(new FilterSettings().serviceUuid, state(a).filterSettings.serviceUuid);
    }

    @Test
    public void storedLoginOpensHomeWithBarAndRestoresState() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences login = c.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // prodId and demoMode false are stored before start, so the restored state must reflect
        // them.
        login.edit().putString("prodId", "17").putBoolean("demoMode", false).commit();
        c.getSharedPreferences("ScanFilter", Context.MODE_PRIVATE).edit().putBoolean("rememberFilters", true)
                .putString("nameFilter", "Ocelot").putInt("rssiFilter", -70).commit();
        ObviousDemoActivity a = AppRun.start("member@ocelot.example").get();
        ProvisionView home = (ProvisionView) frag(a, "HOME_FRAG");
        assertHome(a, home);
        assertSame(a, home.host);
        // The access token equals whatever apiKey the preferences hold after start.
        assertEquals(login.getString("apiKey", null), TokenStore.accessToken);
        assertEquals("17", TokenStore.productId);
        FilterStateFragment s = state(a);
        assertTrue(s.restored);
        assertFalse(s.demoMode);
        assertEquals("Ocelot", s.filterSettings.name);
        assertEquals(-70, s.filterSettings.rssi);
        // Only the name and RSSI were stored, so the service UUID stays null.
        assertNull(s.filterSettings.serviceUuid);
    }

    @Test
    public void tabsShowTheirScreensAndBackOrUpReturnsHome() throws Exception {
        ObviousDemoActivity a = AppRun.start("member@ocelot.example").get();
        Fragment home = frag(a, "HOME_FRAG");

        tap(a, R.id.navigation_store);
        assertShows(a, R.id.navigation_store, StoreFragment.class);
        a.onBackPressed();
        // Back from a tab returns to the same home instance, so home is not rebuilt.
        assertHome(a, home);

        tap(a, R.id.navigation_logs);
        assertShows(a, R.id.navigation_logs, LogFragment.class);
        tap(a, R.id.navigation_settings);
        assertShows(a, R.id.navigation_settings, SettingsFragment.class);
        // Logs then Settings then a single Back lands on Home, so tabs do not stack behind each
        // other.
        a.onBackPressed();
        assertHome(a, home);

        tap(a, R.id.navigation_logs);
        pressUp(a);
        assertHome(a, home);

        // Home picked from another tab selects itself once (no re-entry of selectNavItem)
        tap(a, R.id.navigation_settings);
        tap(a, R.id.navigation_home);
        assertHome(a, home);

        a.onBackPressed();
        // Back on Home finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void backIsKeptByAFragmentThatConsumesIt() throws Exception {
        ObviousDemoActivity a = AppRun.start(null).get();
        ViewFlipper flipper = a.findViewById(R.id.login_flipper);
        a.findViewById(R.id.loginforgotpassword).performClick();
        // Forgot password flips the login screen to page 1; the first Back is taken by the
        // fragment and flips it back without finishing.
        assertEquals(1, flipper.getDisplayedChild());
        a.onBackPressed();
        assertEquals(0, flipper.getDisplayedChild());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
