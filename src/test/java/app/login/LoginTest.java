/*
 * Drives the login screen of ObviousDemoActivity under Robolectric, with every test starting the
 * app through AppRun.start(null), so no login is remembered. Results are read from toasts, the
 * login ViewFlipper's page, TokenStore, the "Login" shared preferences and fragments looked up by
 * tag. The helpers fill fields and click, then call AppRun.settle so that work the click queued
 * has run before any assert. The expected accounts and server messages are tied to whatever server
 * AppRun sets up. TokenStore.accessToken is static, so each assertNull on it holds only if nothing
 * earlier in the run left a token there.
 */
package app.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.ocelot.ocelotapidemo.R;
import com.zentedex.ocelotapidemo.ObviousDemoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.AppRun;
import app.session.TokenStore;

/** Jobs 3-5: login, password reset and demo mode, from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Set by start(), or directly by a test that needs a signed-in start. Every helper reads its
     * views through this activity.
     */
    private ObviousDemoActivity activity;

    private void start() throws Exception {
        // Passing null starts without a remembered email, so the login page shows first; the other
        // test files pass an email to start signed in.
        activity = AppRun.start(null).get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) throws InterruptedException {
        // performClick runs the listener synchronously, but anything it posts only runs in the
        // settle that follows.
        activity.findViewById(id).performClick();
        AppRun.settle();
    }

    private int page() {
        // Page 0 is the login form and page 1 is the password-reset form: the tap on "forgot
        // password" moves to 1, and back or the reset alert returns to 0.
        return ((ViewFlipper) activity.findViewById(R.id.login_flipper)).getDisplayedChild();
    }

    private void logIn(String email, String code) throws InterruptedException {
        // setText replaces the fields' old text, so calling this again retries cleanly without
        // clearing first.
        type(R.id.loginemail, email);
        type(R.id.loginaccesscode, code);
        click(R.id.loginbutton);
    }

    @Test
    public void loginChecksEmailThenCodeBeforeAnyRequest() throws Exception {
        start();
        // "member@ocelot" has no dot after the @ and fails the email check even though the code is
        // valid. The next attempt has a valid email and a blank code, so the two toasts show the
        // email is checked before the code.
        logIn("member@ocelot", "tiger-2026");
        assertEquals(activity.getString(R.string.obvious_login_email_invalid), ShadowToast.getTextOfLatestToast());
        logIn("member@ocelot.example", " ");
        assertEquals(activity.getString(R.string.obvious_login_code_invalid), ShadowToast.getTextOfLatestToast());
        // Neither rejected attempt may leave a token behind.
        assertNull(TokenStore.accessToken);
    }

    @Test
    public void wrongCodeShowsTheServerMessageAndBlanksTheCode() throws Exception {
        start();
        logIn("member@ocelot.example", "lynx-4411");
        // The toast joins the app's own failure text and the server's reply text with a newline.
        assertEquals(activity.getString(R.string.obvious_login_auth_invalid) + "\nInvalid email or access code.",
                ShadowToast.getTextOfLatestToast());
        // A rejected code is blanked from the field, while the email is kept.
        assertEquals("", ((EditText) activity.findViewById(R.id.loginaccesscode)).getText().toString());
        assertNull(TokenStore.accessToken);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("HOME_FRAG"));
    }

    @Test
    public void rightAccountStoresTheKeyAndOpensHome() throws Exception {
        start();
        // The email's mixed case must not stop a login that the lower-case account accepts.
        logIn("Member@Ocelot.example", "tiger-2026");
        assertNotNull(TokenStore.accessToken);
        // Remember-me is left unticked here, so the key is held only in memory and never written
        // to preferences.
        assertFalse(activity.getSharedPreferences("Login", 0).contains("apiKey"));
        // After login the state fragment is marked as restored, and the home fragment replaces the
        // login one under the tag "HOME_FRAG".
        assertTrue(((FilterStateFragment) activity.getSupportFragmentManager().findFragmentByTag("STATE_FRAG")).restored);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("HOME_FRAG") instanceof ProvisionView);
        assertEquals(View.VISIBLE, activity.bottomNav.getVisibility());
    }

    @Test
    public void resetSendsTheRequestAndItsAlertReturnsToLogin() throws Exception {
        start();
        click(R.id.loginforgotpassword);
        assertEquals(1, page());
        type(R.id.passwordresetemail, "second@ocelot.example");
        click(R.id.passwordresetbutton);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.obvious_passreset_alert_message_success),
                shadowOf(alert).getMessage().toString());
        // The positive button dismisses through the main looper. Idling it lets the dismissal and
        // the page flip back to login happen before the asserts.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertEquals(0, page());
    }

    @Test
    public void resetRejectsBadOrUnknownEmailAndBackReturnsToLogin() throws Exception {
        start();
        click(R.id.loginforgotpassword);
        // "nobody" fails the same local email check as on the login page, so no reset request is
        // made for it.
        type(R.id.passwordresetemail, "nobody");
        click(R.id.passwordresetbutton);
        assertEquals(activity.getString(R.string.obvious_login_email_invalid), ShadowToast.getTextOfLatestToast());
        type(R.id.passwordresetemail, "nobody@ocelot.example");
        click(R.id.passwordresetbutton);
        // A valid but unknown email gets the server's reply appended to the app's failure text,
        // shows no alert, and leaves the reset page open.
        assertEquals(activity.getString(R.string.obvious_passreset_failed) + "\nNo member with this email.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, page());
        // Back on the reset page flips to login and does not finish the activity.
        activity.onBackPressed();
        assertEquals(0, page());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnTheResetPageAfterSignOutReturnsToLogin() throws Exception {
        // Starts signed in, then signs out through Settings row 4 and its confirm button. This
        // covers back on the reset page after a logout rather than after a fresh start.
        activity = AppRun.start("member@ocelot.example").get();
        click(R.id.navigation_settings);
        shadowOf(((SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAG")).mList).performItemClick(4);
        AppRun.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        click(R.id.loginforgotpassword);
        activity.onBackPressed();
        assertEquals(0, page());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void demoModeItemTogglesAndIsKeptWithTheRememberedLogin() throws Exception {
        start();
        // The demo-mode menu item starts checked, and selecting it flips the check.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.logintype_select);
        assertTrue(item.isChecked());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        assertFalse(item.isChecked());
        // Ticking remember-me makes the login persist the key. The preference then holds exactly
        // TokenStore's token, and demoMode is stored as false to match the item that was
        // unchecked.
        activity.findViewById(R.id.remembermecheckbox).performClick();
        logIn("second@ocelot.example", "lynx-4411");
        assertFalse(((FilterStateFragment) activity.getSupportFragmentManager().findFragmentByTag("STATE_FRAG")).demoMode);
        SharedPreferences login = activity.getSharedPreferences("Login", 0);
        assertNotNull(TokenStore.accessToken);
        assertEquals(TokenStore.accessToken, login.getString("apiKey", null));
        assertFalse(login.getBoolean("demoMode", true));
    }
}
