/*
 * Reports a successful password reset by dismissing the progress dialog and showing an alert. The
 * alert's OK button, through BackToLoginListener, closes it and flips the view back to the login
 * pane.
 */
package app.login;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.ocelot.ocelotapidemo.R;

public class PasswordResetSuccessTask implements Runnable {
    public final LoginFragment loginFragment;

    @Override
    public void run() {
        if (loginFragment.progressDialog != null) {
            loginFragment.progressDialog.dismiss();
            loginFragment.progressDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(loginFragment.i(),
            R.style.ObviousDialogStyle);
        builder.setTitle(R.string.obvious_passreset_alert_title_success);
        builder.setMessage(R.string.obvious_passreset_alert_message_success);
        builder.setPositiveButton(R.string.obvious_dialog_okaybuttontitle,
            new BackToLoginListener(loginFragment));

        AlertDialog alert = builder.create();
        alert.show();
        // The positive button exists only once the dialog is shown, so its color is set after
        // show().
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
            loginFragment.getResources().getColor(R.color.colorPrimary));
    }

    public PasswordResetSuccessTask(LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }
}
