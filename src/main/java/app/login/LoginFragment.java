/*
 * Hosts the login screen, a ViewFlipper whose first child takes an email and access code and whose
 * second child takes an email for a password reset. The button handlers validate input, show a
 * non-cancelable progress dialog and pass the request to a shared PortalClient. The error methods
 * here and the success tasks in this package dismiss that dialog and report the outcome. Demo mode
 * is read from the FilterStateFragment tagged STATE_FRAG, toggled from the options menu and
 * written back on reset or success.
 */
package app.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import app.session.TokenStore;

import com.zentedex.ocelotapidemo.ObviousDemoActivity;
import com.ocelot.ocelotapidemo.R;

/**
 * Fragment class to host the login view.
 */
public class LoginFragment extends Fragment implements ObviousDemoActivity.BackHandler, PortalClient.ResultListener {

    /**
     * Assigned only at the end of onCreateView. The click handlers, onResume, resetLoginForm and
     * consumeBack all dereference it, so they assume the view has already been created.
     */
    public View rootView = null;

    /**
     * Set by either button handler. Whichever of showLoginError, showPasswordResetError,
     * LoginSuccessTask or PasswordResetSuccessTask runs dismisses it and sets it to null, and each
     * of them checks for null first.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Created lazily in onResume from the application context. It stays null until onResume runs while e()
     * is non-null, so every use checks it first.
     */
    public SessionStore loginPrefs = null;
    /**
     * Starts true, is replaced by the state fragment's value in onCreateView and is flipped by the
     * menu item. LoginSuccessTask also saves it in preferences when remember me is checked.
     */
    public boolean demoMode = true;

    /**
     * Created once in onResume and kept across later calls, so every login and reset request of this
     * fragment goes through the same client.
     */
    public PortalClient portalClient = null;


    @Override
    public void onResume() {
        mCalled = true;

        // loginPrefs is only built when e() is non-null, so a resume without it leaves loginPrefs
        // null until a later resume.
        if ((loginPrefs == null) && (e() != null)) {
            loginPrefs = SessionStore.getInstance(e().getApplicationContext());
        }

        EditText emailText = (EditText) rootView.findViewById(R.id.loginemail);
        EditText accessText = (EditText) rootView.findViewById(R.id.loginaccesscode);
        // The access code is cleared on every resume. Focus moves to it only when the email field
        // already holds non-blank text, so a returning user can type the code straight away.
        if (accessText != null) {
            accessText.setText("");
            if ((emailText != null) && (! TextUtils.isEmpty(emailText.getText().toString().trim()))) {
                accessText.requestFocus();
            }
        }

        if (portalClient == null) portalClient = new PortalClient(this);
    }


    /**
     * Undoes any logged-in state: it marks the state fragment as not restored and gives it the
     * current demoMode, clears the saved login and the global token and product id, then clears
     * the access code using the same focus rule as onResume.
     */
    public final void resetLoginForm() {
        if (mFragmentManager != null) {
            Fragment fragment = mFragmentManager.findFragmentByTag("STATE_FRAG");
            if (fragment instanceof FilterStateFragment) {
                FilterStateFragment stateFragment = (FilterStateFragment) fragment;
                stateFragment.demoMode = demoMode;
                stateFragment.restored = false;
            }
        }
        if (loginPrefs != null) loginPrefs.clearLogin();
        TokenStore.accessToken = null;
        TokenStore.productId = null;

        EditText emailText = (EditText) rootView.findViewById(R.id.loginemail);
        EditText accessText = (EditText) rootView.findViewById(R.id.loginaccesscode);
        if (accessText != null) {
            accessText.setText("");
            if ((emailText != null) && (! TextUtils.isEmpty(emailText.getText().toString().trim()))) {
                accessText.requestFocus();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View r = inflater.inflate(R.layout.activity_obvious_login_home, container, false);
        final View root = r;

        Button loginButton = (Button) r.findViewById(R.id.loginbutton);
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String emailValue = null;
                    EditText emailText = (EditText) rootView.findViewById(R.id.loginemail);
                    // The email is trimmed and lowercased, so leading and trailing spaces and
                    // capital letters are dropped before both the pattern check and the request.
                    if (emailText != null) emailValue = emailText.getText().toString().trim().toLowerCase();
                    // A blank or malformed email stops here with a toast; no request is sent and
                    // the fields keep their text.
                    if (TextUtils.isEmpty(emailValue) || (! android.util.Patterns.EMAIL_ADDRESS.matcher(emailValue).matches())) {
                        Toast.makeText(i(), R.string.obvious_login_email_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String accessValue = null;
                    EditText accessText = (EditText) rootView.findViewById(R.id.loginaccesscode);
                    // The code is only trimmed, not lowercased, so its case is kept.
                    if (accessText != null) accessValue = accessText.getText().toString().trim();
                    if (TextUtils.isEmpty(accessValue)) {
                        Toast.makeText(i(), R.string.obvious_login_code_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The form is reset after both values are read, so clearing the access code
                    // field does not affect accessValue, and any earlier token is dropped before
                    // the new request.
                    resetLoginForm();

                    Activity activity = e();
                    if (activity != null) {
                        // The keyboard is hidden only when there is a focused view to take a
                        // window token from.
                        InputMethodManager imm =
                            (InputMethodManager) e().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if ((imm != null) && (activity.getCurrentFocus() != null)) {
                            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                    // The dialog is indeterminate and not cancelable, so it stays until a result
                    // path dismisses it.
                    progressDialog = ProgressDialog.show(i(), null, getString(R.string.obvious_login_connecting), true, false);
                    progressDialog.show();

                    // portalClient is created in onResume, which runs before the user can tap the
                    // button. It was built with this fragment, which implements
                    // PortalClient.ResultListener.
                    portalClient.login(emailValue, accessValue);
                }
            });
        }

        Button resetButton = (Button) r.findViewById(R.id.passwordresetbutton);
        if (resetButton != null) {
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String emailValue = null;
                    // Reads the separate email field of the reset pane. Unlike login, a valid
                    // email is the only requirement and the form is not reset first.
                    EditText emailText = (EditText) rootView.findViewById(R.id.passwordresetemail);
                    if (emailText != null) emailValue = emailText.getText().toString().trim().toLowerCase();
                    if (TextUtils.isEmpty(emailValue) || (! android.util.Patterns.EMAIL_ADDRESS.matcher(emailValue).matches())) {
                        Toast.makeText(i(), R.string.obvious_login_email_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Activity activity = e();
                    if (activity != null) {
                        InputMethodManager imm = 
                            (InputMethodManager) e().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if ((imm != null) && (activity.getCurrentFocus() != null)) {
                            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                    progressDialog = ProgressDialog.show(i(), null, getString(R.string.obvious_passreset_resetting), true, false);
                    progressDialog.show();

                    portalClient.resetPassword(emailValue);
                }
            });
        }

        TextView forgotText = (TextView) r.findViewById(R.id.loginforgotpassword);
        if (forgotText != null) {
            forgotText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches to the reset pane (child 1) with left-moving animations.
                    // consumeBack and BackToLoginListener return with right-moving ones.
                    ViewFlipper vf = (ViewFlipper) root.findViewById(R.id.login_flipper);
                    if (vf != null) {
                        vf.setInAnimation(i(), R.anim.transition_in_left);
                        vf.setOutAnimation(i(), R.anim.transition_out_left);
                        vf.setDisplayedChild(1);
                    }
                }
            });
        }

        // Demo mode is taken from the fragment registered under STATE_FRAG when it is a
        // FilterStateFragment; otherwise the current value stays.
        if (mFragmentManager != null) {
            Fragment frag = mFragmentManager.findFragmentByTag("STATE_FRAG");
            if (frag instanceof FilterStateFragment) demoMode = ((FilterStateFragment) frag).demoMode;
        }

        // Assigned only after all listeners are attached. The handlers read rootView rather than
        // r, and by the time they can run both are the same view.
        rootView = r;
        return rootView;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.logintype_select);
        // Keeps the checkable menu item in step with demoMode each time the menu is prepared.
        if (item != null) item.setChecked(demoMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the logintype menu only when its item is absent, so repeated calls do not add a
        // second copy.
        if (menu.findItem(R.id.logintype_select) == null) {
            inflater.inflate(R.menu.logintype, menu);
        }
    }


    /**
     * Shows the login failure message on the UI thread and resets the form.
     */
    public void showLoginError(final String message) {
        // Does nothing if e() is null, which leaves any progress dialog up. Otherwise, on the UI
        // thread, it dismisses the dialog, shows the auth failure text with the message on a
        // second line when one is given, and resets the form.
        if (e() != null) {
            e().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Toast.makeText(i(),
                        getString(R.string.obvious_login_auth_invalid) + 
                        ((message != null) ? ("\n" + message) : ""),
                        Toast.LENGTH_SHORT).show();
                    resetLoginForm();
                }
            });
        }
    }


    /**
     * Shows the password reset failure message on the UI thread and resets the form.
     */
    public void showPasswordResetError(final String message) {
        // Same flow as showLoginError but with the password reset failure text. The login form,
        // including the saved login and tokens, is reset as well.
        if (e() != null) {
            e().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Toast.makeText(i(),
                        getString(R.string.obvious_passreset_failed) + 
                        ((message != null) ? ("\n" + message) : ""),
                        Toast.LENGTH_SHORT).show();
                    resetLoginForm();
                }
            });
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.logintype_select) {
            // isChecked still holds the old state here, so demoMode becomes its opposite and the
            // item is set to match. Returning true marks the selection as handled.
            demoMode = (! item.isChecked());
            item.setChecked(demoMode);
            return true;
        }
        return false;
    }


    @Override
    public boolean consumeBack() {
        // Returns true and flips back to the login pane only while the reset pane (child 1) is
        // shown; otherwise it returns false without changing the view.
        boolean r = false;
        ViewFlipper vf = (ViewFlipper) rootView.findViewById(R.id.login_flipper);
        if ((vf != null) && (vf.getDisplayedChild() == 1)) {
            vf.setInAnimation(i(), R.anim.transition_in_right);
            vf.setOutAnimation(i(), R.anim.transition_out_right);
            vf.showPrevious();
            r = true;
        }
        return r;
    }
}
