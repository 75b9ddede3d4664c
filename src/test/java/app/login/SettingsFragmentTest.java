package app.login;

import static com.zentedex.ocelotapidemo.ObviousDemoActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.AppRun;
import app.session.TokenStore;

import com.ocelot.ocelotapidemo.R;
import com.zentedex.ocelotapidemo.ObviousDemoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 16: the Settings items (about, libraries, report a problem, rate us, sign out). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    ObviousDemoActivity a;

    /** Taps row `position` of the preference list now shown in the content frame. */
    void tapRow(int position) {
        ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.mainnav_content)).getChildAt(0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent started() {
        return shadowOf(a).getNextStartedActivity();
    }

    @Before
    public void setUp() throws Exception {
        a = AppRun.start("member@ocelot.example").get();
        tap(a, R.id.navigation_settings);
        while (started() != null) {
            // Home's start asks to switch Bluetooth on
        }
    }

    @Test
    public void aboutLicencesAndRateOpenTheirPages() {
        tapRow(0);
        assertEquals(Uri.parse("https://vendor.example/"), started().getData());
        tapRow(1);
        assertTrue(a.getSupportFragmentManager().a("LIBRARY_TAG") instanceof LicensesFragment);
        tapRow(2);
        assertEquals("https://raw.githubusercontent.com/square/okhttp/master/LICENSE.txt", started().getDataString());
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(3);
        assertEquals("market://details?id=com.ocelot.ocelotapidemo", started().getDataString());
    }

    @Test
    public void reportAProblemMailsTheDeviceDetailsOrToasts() {
        tapRow(2);
        assertEquals(a.getString(R.string.obvious_reportbug_status), ShadowToast.getTextOfLatestToast());
        assertNull(started());

        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        ShadowToast.reset();
        tapRow(2);
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, sent.intent.getAction());
        String body = sent.intent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("App version: 1.0\nAndroid SDK: 35\nDevice: "));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals(a.getString(R.string.obvious_reportbug_status), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutAsksThenLeavesForTheLoginScreen() {
        tapRow(4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNotNull(TokenStore.accessToken);

        tapRow(4);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.findViewById(R.id.login_flipper));
        assertEquals(View.GONE, a.bottomNav.getVisibility());
        assertNull(TokenStore.accessToken);
        assertNull(a.getSharedPreferences("Login", 0).getString("apiKey", null));
        assertFalse(((FilterStateFragment) a.getSupportFragmentManager().a("STATE_FRAG")).restored);
    }
}
