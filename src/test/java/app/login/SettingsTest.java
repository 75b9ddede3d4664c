/*
 * Checks each row of the Settings list of a signed-in app: row 0 about, row 1 licences, row 2
 * report a problem, row 3 rate us, row 4 sign out. Links and mail leave the app as intents that
 * Robolectric records, and whether one is sent depends on which handlers the test has installed
 * with handler(). Installed handlers stay for the rest of the test, so later clicks in the same
 * test see them. Sign-out confirms through an alert, then clears the stored key and token and
 * swaps the login fragment in under the settings tag.
 */
package app.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.ListView;

import com.ocelot.ocelotapidemo.R;
import com.zentedex.ocelotapidemo.ObviousDemoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.AppRun;
import app.session.TokenStore;

/** Job 16: the Settings tab, from the app's start with a remembered login. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ObviousDemoActivity app;

    private ListView openSettings() throws Exception {
        app = AppRun.start("member@ocelot.example").get();
        app.findViewById(R.id.navigation_settings).performClick();
        AppRun.settle();
        return ((SettingsFragment) app.getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAG")).mList;
    }

    /** Installs an app that handles the action for the scheme. */
    private void handler(String action, String scheme) {
        // The package name is built from the scheme so each installed handler gets its own
        // component.
        ComponentName c = new ComponentName("handler." + scheme, "handler.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        // Implicit intents passed to startActivity resolve only to filters with the DEFAULT
        // category, so without it the handler would never match.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    private Intent click(ListView list, int row) throws Exception {
        shadowOf(list).performItemClick(row);
        AppRun.settle();
        // Returns null when the click launched nothing, which is how the in-app and toast cases
        // are told apart.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aboutRateUsAndLicencesOpenTheirPages() throws Exception {
        ListView list = openSettings();
        // With no browser-scheme handler installed, the page opens as a plain link. Once the
        // handler is installed, the same row wraps the address in that scheme's navigate form.
        assertEquals("https://vendor.example/", click(list, 0).getDataString());
        handler(Intent.ACTION_VIEW, "googlechrome");
        assertEquals("googlechrome://navigate?url=https://vendor.example/", click(list, 0).getDataString());
        Intent rate = click(list, 3);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.ocelot.ocelotapidemo", rate.getDataString());

        // Licences open as an in-app fragment with no intent. That leaves two back-stack entries,
        // the settings entry and the licences entry.
        assertNull(click(list, 1));
        LicensesFragment licences = (LicensesFragment) app.getSupportFragmentManager().findFragmentByTag("LIBRARY_TAG");
        assertEquals(2, app.getSupportFragmentManager().getBackStackEntryCount());
        String[] urls = {"googlesamples/easypermissions/master/LICENSE", "https://library-vendor.example/",
                "square/okhttp/master/LICENSE.txt", "square/picasso/master/LICENSE.txt",
                "stripe/stripe-android/master/LICENSE"};
        // Each licence row opens through the browser scheme installed above, and each address ends
        // with that library's licence path.
        for (int i = 0; i < urls.length; i++) {
            String url = click(licences.mList, i).getDataString();
            assertTrue(url, url.startsWith("googlechrome://navigate?url=https://") && url.endsWith(urls[i]));
        }
    }

    @Test
    public void reportProblemSendsEmailOrShowsToast() throws Exception {
        ListView list = openSettings();
        // With no mail handler the row shows a toast instead of starting an intent.
        assertNull(click(list, 2));
        assertEquals(app.getString(R.string.obvious_reportbug_status), ShadowToast.getTextOfLatestToast());

        handler(Intent.ACTION_SENDTO, "mailto");
        Intent mail = click(list, 2);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(app.getString(R.string.obvious_reportbug_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the app version, the SDK level and the maker and model, each on its
        // own line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App version: 1.0\nAndroid SDK: "
                + Build.VERSION.SDK_INT + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"));
        int toasts = ShadowToast.shownToastCount();
        // Delivering a result for the mail intent must show exactly one more toast.
        shadowOf(app).receiveResult(mail, Activity.RESULT_OK, null);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void signOutAsksThenReturnsToLoginWithoutTheBar() throws Exception {
        ListView list = openSettings();
        click(list, 4);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel closes the dialog and leaves Settings in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertFalse(ask.isShowing());
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAG") instanceof SettingsFragment);

        click(list, 4);
        // Confirming removes the stored key and the token, clears the restored flag, puts
        // LoginFragment under the settings tag and hides the bottom bar.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertFalse(app.getSharedPreferences("Login", Context.MODE_PRIVATE).contains("apiKey"));
        assertNull(TokenStore.accessToken);
        assertFalse(((FilterStateFragment) app.getSupportFragmentManager().findFragmentByTag("STATE_FRAG")).restored);
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAG") instanceof LoginFragment);
        assertEquals(View.GONE, app.findViewById(R.id.mainbottomnav).getVisibility());
        assertNotNull(app.findViewById(R.id.loginemail));
    }
}
