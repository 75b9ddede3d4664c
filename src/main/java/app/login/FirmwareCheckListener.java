/*
 * Reacts to Bluetooth GATT connection changes for a provisioning view. When a connect succeeds and
 * a device is present, it shows the device and starts a firmware version check on a new thread
 * behind a progress dialog. Any other change disconnects and forgets the device, then shows a
 * toast. All state lives in the shared view fields, and both paths do nothing while the view is
 * updating or closing.
 */
package app.login;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.widget.Toast;

import com.ocelot.ocelotapidemo.R;

import app.checkout.ReconnectRetryTask;

public class FirmwareCheckListener implements ProgressListener {

    public final ProvisionView fragment;

    public FirmwareCheckListener(ProvisionView fragment) {
        this.fragment = fragment;
    }

    @Override
    public void connectionState(int status, int newState) {
        // Only a successful connect starts the firmware check; every other status and state pair
        // drops the device.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (!fragment.updating && !fragment.closing) {
                fragment.showDevice(fragment.deviceName);
                fragment.updateViews();

                if (fragment.device != null) {
                    // Indeterminate and not cancelable, so the dialog stays up until other code
                    // dismisses it.
                    fragment.progressDialog = ProgressDialog.show(fragment.i(),
                            null, fragment.getString(R.string.obvious_firmware_check), true, false);
                    fragment.progressDialog.show();

                    // The updater gets its device info, app version, callback and timeout before
                    // the retry thread starts.
                    fragment.device.attach(fragment.firmwareUpdater.getDeviceInfo());
                    fragment.firmwareUpdater.appVersion = fragment.getAppVersion();
                    fragment.firmwareUpdater.versionCallback = fragment;
                    fragment.firmwareUpdater.startTimeout();
                    Thread connectThread = new Thread(new ReconnectRetryTask(fragment.firmwareUpdater));
                    connectThread.start();
                }
            }
            return;
        } else if (!fragment.updating && !fragment.closing) {
            if (fragment.device != null) {
                fragment.device.disconnect();
            }

            fragment.device = null;
            // The old name stays shown only when keepDeviceName is set.
            fragment.showDevice(fragment.keepDeviceName ? fragment.deviceName : null);
            if (fragment.i() != null) {
                Toast.makeText(fragment.i(), R.string.obvious_device_lostconnect,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
