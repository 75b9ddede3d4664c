package app.login;

import static com.zentedex.ocelotapidemo.ObviousDemoActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ViewFlipper;

import app.AppRun;
import app.session.TokenStore;

import com.ocelot.ocelotapidemo.R;
import com.zentedex.ocelotapidemo.ObviousDemoActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4 and 5: login, password reset and demo mode against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    ObviousDemoActivity a;

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    int page() {
        return ((ViewFlipper) a.findViewById(R.id.login_flipper)).getDisplayedChild();
    }

    @Before
    public void setUp() throws Exception {
        a = AppRun.start(null).get();
    }

    @Test
    public void malformedEmailOrEmptyCodeIsRefusedWithItsToast() {
        type(R.id.loginemail, "member.ocelot.example");
        tap(a, R.id.loginbutton);
        assertEquals(a.getString(R.string.obvious_login_email_invalid), toast());
        type(R.id.loginemail, "member@ocelot.example");
        tap(a, R.id.loginbutton);
        assertEquals(a.getString(R.string.obvious_login_code_invalid), toast());
    }

    @Test
    public void wrongCodeShowsTheServerMessageAndBlanksTheCode() throws Exception {
        type(R.id.loginemail, "member@ocelot.example");
        type(R.id.loginaccesscode, "lynx-4411");
        tap(a, R.id.loginbutton);
        waitFor(() -> toast().contains("\n"));
        assertEquals(a.getString(R.string.obvious_login_auth_invalid) + "\nInvalid email or access code.", toast());
        assertEquals("", ((EditText) a.findViewById(R.id.loginaccesscode)).getText().toString());
        assertEquals(null, TokenStore.accessToken);
    }

    @Test
    public void rightAccountWithRememberMeAndDemoOffOpensHome() throws Exception {
        Menu menu = shadowOf(a).getOptionsMenu();
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.logintype_select));
        assertFalse(menu.findItem(R.id.logintype_select).isChecked());
        type(R.id.loginemail, "Member@ocelot.example ");
        type(R.id.loginaccesscode, "tiger-2026");
        ((CheckBox) a.findViewById(R.id.remembermecheckbox)).setChecked(true);
        tap(a, R.id.loginbutton);
        waitFor(() -> a.bottomNav.getVisibility() == View.VISIBLE);
        assertTrue(a.getSupportFragmentManager().a("HOME_FRAG") instanceof ProvisionView);
        SharedPreferences login = a.getSharedPreferences("Login", 0);
        assertEquals(TokenStore.accessToken, login.getString("apiKey", null));
        assertEquals(32, TokenStore.accessToken.length());
        assertFalse(login.getBoolean("demoMode", true));
        FilterStateFragment state = (FilterStateFragment) a.getSupportFragmentManager().a("STATE_FRAG");
        assertTrue(state.restored);
        assertFalse(state.rssiDefault);
    }

    @Test
    public void passwordResetSucceedsAndOkSlidesBack() throws Exception {
        tap(a, R.id.loginforgotpassword);
        assertEquals(1, page());
        type(R.id.passwordresetemail, "second@ocelot.example");
        tap(a, R.id.passwordresetbutton);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof c.b.k.l);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertEquals(0, page());
    }

    @Test
    public void passwordResetForUnknownEmailToastsAndBackSlidesBack() throws Exception {
        tap(a, R.id.loginforgotpassword);
        type(R.id.passwordresetemail, "nobody@ocelot.example");
        tap(a, R.id.passwordresetbutton);
        waitFor(() -> toast().contains("\n"));
        assertEquals(a.getString(R.string.obvious_passreset_failed) + "\nNo member with this email.", toast());
        a.onBackPressed();
        assertEquals(0, page());
        assertFalse(a.isFinishing());
    }
}
