/*
 * Checks three small stores without the UI: ItemKey equality, FilterStore's loading of the
 * remembered scan filter from the "ScanFilter" preferences, and SessionStore.clearLogin on the
 * "Login" preferences. setUp nulls both static singletons, so each test's getInstance builds a
 * fresh instance over this test's application context instead of one kept from an earlier test.
 */
package app.login;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FilterStore.instance = null;
        SessionStore.instance = null;
    }

    @Test
    public void itemKeysAreEqualByTheirTwoStrings() {
        // The third constructor argument takes no part in equality: 1 and 5 compare equal when
        // both strings match.
        assertEquals(new ItemKeys.ItemKey("a", "b", 1), new ItemKeys.ItemKey("a", "b", 5));
        assertNotEquals(new ItemKeys.ItemKey("a", "b", 1), new ItemKeys.ItemKey("a", "c", 1));
        assertNotEquals(new ItemKeys.ItemKey("a", "b", 1), "a");
        // The set lookup shows hashCode agrees with equals, so keys that differ only in the number
        // hash alike.
        assertTrue(new HashSet<>(Collections.singleton(new ItemKeys.ItemKey("a", "b", 1)))
                .contains(new ItemKeys.ItemKey("a", "b", 5)));
    }

    @Test
    public void filterIsLoadedOnlyWhenRemembered() {
        SharedPreferences p = context.getSharedPreferences("ScanFilter", Context.MODE_PRIVATE);
        // Without the rememberFilters flag, loadFilter gives null even though the file exists.
        assertNull(FilterStore.getInstance(context).loadFilter());
        p.edit().putBoolean("rememberFilters", true).commit();
        // The flag alone gives defaults: an empty name, no service UUID and an RSSI of -100.
        FilterSettings empty = FilterStore.getInstance(context).loadFilter();
        assertEquals("", empty.name);
        assertNull(empty.serviceUuid);
        assertEquals(-100, empty.rssi);
        p.edit().putString("nameFilter", "Thingy").putString("serviceFilter", "S").putInt("rssiFilter", -60).commit();
        FilterSettings f = FilterStore.getInstance(context).loadFilter();
        assertEquals("Thingy", f.name);
        assertEquals("S", f.serviceUuid);
        assertEquals(-60, f.rssi);
    }

    @Test
    public void clearLoginRemovesOnlyTheLoginKeys() {
        SharedPreferences p = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        p.edit().putString("apiKey", "k").putString("prodId", "p").putBoolean("demoMode", true)
                .putString("email", "e").commit();
        // email is written with the login keys but must survive clearLogin, so only the other
        // three keys are removed.
        SessionStore.getInstance(context).clearLogin();
        assertFalse(p.contains("apiKey") || p.contains("prodId") || p.contains("demoMode"));
        assertEquals("e", p.getString("email", null));
    }
}
