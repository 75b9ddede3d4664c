/*
 * Finishes a login on the UI side by first dismissing the progress dialog. A null key is treated
 * as a failed login. Otherwise the task may save the key, publishes it through TokenStore, marks
 * the state fragment as restored and moves to the home navigation item.
 */
package app.login;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.session.TokenStore;

import com.zentedex.ocelotapidemo.ObviousDemoActivity;
import com.ocelot.ocelotapidemo.R;

public class LoginSuccessTask implements Runnable {
    public final LoginFragment loginFragment;
    public final String apiKey;

    @Override
    public void run() {
        if (loginFragment.progressDialog != null) {
            loginFragment.progressDialog.dismiss();
            loginFragment.progressDialog = null;
        }

        // A null apiKey is handled like a rejected login: a toast is shown, the form is reset and
        // nothing is stored.
        if (apiKey == null) {
            Toast.makeText(loginFragment.i(), R.string.obvious_login_auth_invalid,
                           Toast.LENGTH_SHORT).show();
            loginFragment.resetLoginForm();
            return;
        }

        CheckBox cb = (CheckBox) loginFragment.rootView.findViewById(R.id.remembermecheckbox);
        // Only when remember me is checked are apiKey, a null prodId and the current demoMode
        // written to the preferences, each with its own apply call.
        if (cb.isChecked()) {
            if (loginFragment.loginPrefs != null) {
                if (loginFragment.loginPrefs.prefs != null) {
                    SharedPreferences.Editor ed = loginFragment.loginPrefs.prefs.edit();
                    ed.putString("apiKey", apiKey);
                    ed.apply();
                }
                if (loginFragment.loginPrefs.prefs != null) {
                    SharedPreferences.Editor ed = loginFragment.loginPrefs.prefs.edit();
                    ed.putString("prodId", null);
                    ed.apply();
                }
                
                SharedPreferences prefs = loginFragment.loginPrefs.prefs;
                if (prefs != null) prefs.edit().putBoolean("demoMode", loginFragment.demoMode).apply();
            }
        }

        // The token is set and the product id cleared whether or not remember me was checked.
        TokenStore.setAccessToken(apiKey);
        TokenStore.setProductId(null);

        if (loginFragment.mFragmentManager != null) {
            Fragment fragment = loginFragment.mFragmentManager.findFragmentByTag("STATE_FRAG");
            if (fragment instanceof FilterStateFragment) {
                FilterStateFragment stateFragment = (FilterStateFragment) fragment;
                stateFragment.demoMode = loginFragment.demoMode;
                // restored is set true here, the opposite of resetLoginForm, after demoMode is
                // copied over.
                stateFragment.restored = true;
            }
        }
        // Navigation happens only when the hosting activity is an ObviousDemoActivity.
        if (loginFragment.e() instanceof ObviousDemoActivity) {
            ((ObviousDemoActivity)loginFragment.e()).selectNavItem(R.id.navigation_home);
        }
    }

    public LoginSuccessTask(LoginFragment loginFragment, String apiKey) {
        this.loginFragment = loginFragment;
        this.apiKey = apiKey;
    }
}
