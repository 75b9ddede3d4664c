/*
 * Runs the app end to end: connect starts the app, taps the first scan row and returns the home
 * fragment. After the firmware check times out, the provisioner's ProtocolDevice becomes the
 * connection's primary listener. The test then sends the version, info, sync, time-sync and upload
 * commands over that connection, and checks the parsed results, the bytes the device received and
 * the recorded firmware version.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import app.AppRun;
import app.login.BleScanner;
import app.login.ProvisionView;
import app.protocol.PacketUtil;

import com.ocelot.ocelotapidemo.R;
import com.zentedex.ocelotapidemo.ObviousDemoActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 17 as the app joins it: a tap on the listed device builds the provisioner's ProtocolDevice
 * (demo mode), its ClientListener and the BleConnection of BleScanner, which talks to the BLE
 * device stand-in over Robolectric's GATT.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolDeviceGattTest {

    /** Starts the app and taps the listed device: connected, the firmware check runs. */
    static ProvisionView connect() throws Exception {
        // get blocks until the started activity is available.
        ObviousDemoActivity app = AppRun.start("member@ocelot.example").get();
        ((ListView) app.findViewById(R.id.scanlist)).performItemClick(null, 0, 0);
        AppRun.settle();
        // DfuTransferManagerTest also reaches the connected home screen through this fragment
        // lookup.
        return (ProvisionView) app.getSupportFragmentManager().findFragmentByTag("HOME_FRAG");
    }

    @Test
    public void protocolDeviceTalksToTheDeviceStandInThroughTheAppsConnection() throws Exception {
        ProvisionView home = connect();
        // The firmware check (DfuTransferManager, blanked UUIDs) ends by its 10 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppRun.settle();
        // The status flow has put the provisioner's device back on the connection.
        ProtocolDevice phone = (ProtocolDevice) home.provisioner.bleClient;
        assertSame(phone, home.device.clientListener.primary);
        assertSame(home.device, BleScanner.instance.connection);

        List<String> seen = new ArrayList<>();
        phone.resultListeners.add(values -> {
            // Keys are sorted so the order within one result does not depend on the set's
            // iteration order; keys ending in "status" are shown as hex and all others as strings.
            for (String key : new TreeSet<>(values.getKeys())) {
                seen.add(key + "=" + (key.endsWith("status") ? PacketUtil.toHex(values.getBytes(key)) : values.getString(key)));
            }
        });
        // Each command is settled before the next is sent, so its results are recorded in the
        // order the list below expects.
        phone.requestVersion();
        AppRun.settle();
        phone.requestInfo();
        AppRun.settle();
        phone.requestSync();
        AppRun.settle();
        phone.sendTimeSync(0, System.currentTimeMillis());
        AppRun.settle();
        File file = File.createTempFile("img", ".bin");
        byte[] data = new byte[40];
        // A non-zero fill byte lets the comparison show that the real content arrived, not just
        // the right length.
        Arrays.fill(data, (byte) 0x5A);
        Files.write(file.toPath(), data);
        phone.uploadFile(file);
        AppRun.settle();

        assertEquals(Arrays.asList("bl422=1.0.3", "sd422=100", "v422=2.4.1", "s422=00A1B2C3D4E50042",
                "cmac=0DB947802E15F36A104BD822079E513C", "afstatus=01002f6859", "wstatus=0100f0"), seen);
        // The bytes the device collected must equal the 40-byte file exactly.
        assertArrayEquals(data, AppRun.device.upload.toByteArray());
        // The version reply is also saved in the provisioner's versions map.
        assertEquals("2.4.1", home.provisioner.versions.get("firmwareversion"));
    }
}
