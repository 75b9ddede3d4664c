/*
 * Closes the clicked dialog and does nothing else; the SettingsFragment passed to the constructor
 * is not kept.
 */
package app.login;

import android.content.DialogInterface;

/**
 * Listener that closes a dialog message.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(SettingsFragment settingsFragment) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
