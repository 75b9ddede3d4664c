package app.login;

import android.content.DialogInterface;
import android.widget.ViewFlipper;

import com.ocelot.ocelotapidemo.R;

/**
 * Click listener for the "OK" button of the Alert Dialog displayed
 * by the {@link PasswordResetSuccessTask}, to transition the login
 * view back to the credential input mode.
 */
public class BackToLoginListener implements DialogInterface.OnClickListener {

    public final LoginFragment loginFragment;


    @Override
    public void onClick(DialogInterface dialog, int item) {
        // The dialog is dismissed first. The flipper moves back only if the reset page is still
        // showing, so it never steps past the credential page.
        dialog.dismiss();

        ViewFlipper vf = (ViewFlipper)
            loginFragment.rootView.findViewById(R.id.login_flipper);
        if ((vf != null) && (vf.getDisplayedChild() == 1)) {
            // Right-hand animations mirror the left-hand ones that opened the reset page.
            vf.setInAnimation(loginFragment.i(), R.anim.transition_in_right);
            vf.setOutAnimation(loginFragment.i(), R.anim.transition_out_right);
            vf.showPrevious();
        }
    }

    public BackToLoginListener(LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }
}
