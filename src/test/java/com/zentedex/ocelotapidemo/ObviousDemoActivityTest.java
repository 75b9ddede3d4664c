package com.zentedex.ocelotapidemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import app.AppRun;
import app.login.FilterStateFragment;
import app.login.ProvisionView;
import app.session.TokenStore;

import com.ocelot.ocelotapidemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the start screen by stored login; bottom navigation, Back and up. */
@RunWith(RobolectricTestRunner.class)
public class ObviousDemoActivityTest {

    public static void tap(ObviousDemoActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freshStartShowsLoginUnderSettingsWithoutBar() throws Exception {
        ObviousDemoActivity a = AppRun.start(null).get();
        assertNotNull(a.findViewById(R.id.login_flipper));
        assertEquals(R.id.navigation_settings, a.selectedNavId);
        assertEquals(View.GONE, a.bottomNav.getVisibility());
    }

    @Test
    public void storedLoginShowsHomeWithBarAndRestoredState() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                .putString("prodId", "17").putBoolean("demoMode", false).commit();
        app.getSharedPreferences("ScanFilter", Context.MODE_PRIVATE).edit()
                .putBoolean("rememberFilters", true).putString("nameFilter", "Ocelot").putInt("rssiFilter", -70).commit();
        ObviousDemoActivity a = AppRun.start("member@ocelot.example").get();
        assertTrue(a.getSupportFragmentManager().a("HOME_FRAG") instanceof ProvisionView);
        assertEquals(View.VISIBLE, a.bottomNav.getVisibility());
        assertEquals(app.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("apiKey", ""), TokenStore.accessToken);
        assertEquals("17", TokenStore.refreshToken);
        FilterStateFragment state = (FilterStateFragment) a.getSupportFragmentManager().a("STATE_FRAG");
        assertTrue(state.restored);
        assertFalse(state.rssiDefault);
        assertEquals("Ocelot", state.getName());
        assertEquals(-70, state.getRssi());
    }

    @Test
    public void tabsShowTheirScreensAndBackOrUpReturnsHome() throws Exception {
        ObviousDemoActivity a = AppRun.start("member@ocelot.example").get();
        tap(a, R.id.navigation_store);
        assertNotNull(a.findViewById(R.id.store_flipper));
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_home, a.bottomNav.getSelectedItemId());
        assertTrue(a.getSupportFragmentManager().a("HOME_FRAG").getView().isShown());

        tap(a, R.id.navigation_logs);
        assertNotNull(a.findViewById(R.id.loglist));
        shadowOf(a).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_home, a.bottomNav.getSelectedItemId());
        assertEquals(null, a.findViewById(R.id.loglist));

        tap(a, R.id.navigation_settings);
        assertTrue(a.getSupportFragmentManager().a("SETTINGS_FRAG").getView().isShown());
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_home, a.selectedNavId);
        assertFalse(a.isFinishing());
    }
}
