package app.login;

import android.content.DialogInterface;

import com.ocelot.ocelotapidemo.R;

public class PasswordResetSuccessTask implements Runnable {
    public final LoginFragment loginFragment;

    @Override
    public void run() {
        // The progress dialog is dismissed before the alert is built, so only the alert remains on
        // screen.
        if (loginFragment.progressDialog != null) {
            loginFragment.progressDialog.dismiss();
            loginFragment.progressDialog = null;
        }

        c.b.k.l.a_2 builder = new c.b.k.l.a_2(loginFragment.i(),
            R.style.ObviousDialogStyle);
        builder.b(R.string.obvious_passreset_alert_title_success);
        builder.a(R.string.obvious_passreset_alert_message_success);
        // OK hands control to BackToLoginListener, which returns the flipper from the reset page
        // to the credential page.
        builder.a(R.string.obvious_dialog_okaybuttontitle,
            new BackToLoginListener(loginFragment));

        c.b.k.l alert = builder.a();
        alert.show();
        alert.b(DialogInterface.BUTTON_POSITIVE).setTextColor(
            loginFragment.p().getColor(R.color.colorPrimary));
    }

    public PasswordResetSuccessTask(LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }
}
