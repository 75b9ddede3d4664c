/*
 * Exercises FirmwareUpdater's reply handling without a network or device. checkVersion fakes the
 * version-check state and feeds in a JSON reply or an error, and transport.dispatchData plays
 * device notifications. Callbacks are recorded as strings in seen so each test makes one ordered
 * comparison.
 */
package app.checkout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.ByteStore;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdaterTest {

    private final List<String> seen = new ArrayList<>();
    private final FirmwareUpdater updater = new FirmwareUpdater(false);

    /**
     * Puts the updater into the state that expects a version reply, then delivers the reply
     * through onSuccess, or an error through onError when reply is null.
     */
    private void checkVersion(String firmwareCode, String reply) {
        updater.params.put("firmwarecode", firmwareCode);
        updater.versionCallback = (code, latest) ->
                seen.add(code + " " + (latest == null ? "none" : latest.label + "=" + latest.timestamp));
        updater.state = 6; // waiting for the version reply
        updater.requestType = 1;
        if (reply == null) {
            updater.onError("{'status': 'error'}");
        } else {
            updater.onSuccess(reply);
        }
    }

    @Test
    public void versionReplyOffersAnUpdateOnlyWhenTheCodesDiffer() {
        // Without versioncode, the code comes from the version string: 1.2.3 gives
        // 1*1000000+2*1000+3=1002003, which differs from 1002000, so an update is offered.
        checkVersion("1002000", "{'version': '1.2.3', 'notes': 'n', 'message': 'm'}");
        // An equal code offers no update.
        checkVersion("1002003", "{'version': '1.2.3', 'notes': 'n', 'message': 'm'}");
        // An explicit versioncode of 7 is used as the timestamp as it stands.
        checkVersion("5", "{'version': '2.0.0', 'versioncode': 7, 'notes': 'n', 'message': 'm'}");
        // A reply without notes offers no update, even though 2.0.0 differs from 5.
        checkVersion("5", "{'version': '2.0.0', 'message': 'm'}");
        // An error reply reports the code as 1000000000.
        checkVersion("5", null);
        assertEquals(Arrays.asList("1002000 1.2.3=1002003", "1002003 none", "5 2.0.0=7", "5 none",
                "1000000000 none"), seen);
    }

    @Test
    public void eachIdentityValueOfOneNotificationIsKept() {
        ByteStore values = new ByteStore("prodId");
        values.keys.add("s422");
        values.dataMap = new HashMap<>();
        values.dataMap.put("prodId", new byte[] {17});
        values.dataMap.put("s422", new byte[] {42});
        // Both keys in a single ByteStore are read: prodId's first byte gives 17, and s422 gives
        // "42" as a decimal string.
        updater.onValues(values);
        assertEquals(17, updater.productId);
        assertEquals("42", updater.serialNumber);
    }

    private final UpdateListener listener = new UpdateListener() {
        public void onProgress(String serial, int percent) {
            seen.add("progress " + percent);
        }

        public void onSuccess() {
            seen.add("success");
        }

        public void onUpdateFailed() {
            seen.add("update failed");
        }

        public void onDownloadFailed() {
            seen.add("download failed");
        }
    };

    @Test
    public void updateProgressReachesTheListenerUntilTheDeviceRestarts() {
        updater.listener = listener;
        updater.otaState = 7; // transferring
        // Progress values up to 200 are passed on as they are, while 100 moves otaState to 8 and
        // is not reported as progress.
        for (int percent : new int[] {30, 60, 200, 100}) {
            updater.transport.dispatchData(new byte[] {(byte) percent}, "wpercent");
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, updater.otaState); // reconnecting
        assertEquals(Arrays.asList("progress 30", "progress 60", "progress 200"), seen);
    }

    @Test
    public void failuresDuringTheUpdateReachTheListener() {
        updater.listener = listener;
        updater.otaState = 6; // downloading
        updater.requestType = 2;
        // A download reply naming a path that does not exist reports "download failed".
        updater.onSuccess("{'status': '/no/such/firmware.bin'}");
        updater.otaState = 7; // transferring
        // A device error during the transfer reports "update failed" and resets otaState to 0.
        updater.transport.dispatchData(new byte[] {1}, "derr");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, updater.otaState);
        assertEquals(Arrays.asList("download failed", "update failed"), seen);
    }
}
