/*
 * Confirms signing out. On click it closes the dialog first, then calls SettingsFragment.signOut
 * on the fragment given at construction.
 */
package app.login;

import android.content.DialogInterface;

/**
 * Listener that processes signing out.
 */
public class LogoutClickListener implements DialogInterface.OnClickListener {
    public final SettingsFragment settingsFragment;

    public LogoutClickListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        SettingsFragment.signOut(settingsFragment);
    }
}
