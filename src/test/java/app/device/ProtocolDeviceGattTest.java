package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import app.checkout.ClientCallback;
import app.checkout.ClientListener;
import app.protocol.PacketUtil;

import host.BleDeviceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 17 over Robolectric's GATT, with the BLE device stand-in answering the frames. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolDeviceGattTest {

    BluetoothGatt gatt;
    final Handler main = new Handler(Looper.getMainLooper());

    @Test
    public void protocolDeviceTalksToTheDeviceStandInOverGatt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BleDeviceStandIn standIn = new BleDeviceStandIn().advertise();

        List<ScanResult> found = new ArrayList<>();
        app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner().startScan(
                Arrays.asList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleDeviceStandIn.SERVICE)).build()),
                new ScanSettings.Builder().build(), new ScanCallback() {
                    @Override
                    public void onScanResult(int type, ScanResult result) {
                        found.add(result);
                    }
                });
        ScanResult result = found.get(0);
        assertEquals("Ocelot-0042", result.getScanRecord().getDeviceName());
        assertEquals(-58, result.getRssi());

        ProtocolDevice phone = new ProtocolDevice();
        ClientListener link = new ClientListener(phone);
        link.fallback = new ClientCallback() {
            public void reset() {}
            public String getSessionId() { return "id"; }
            public boolean onReadError(String p, String c) { return false; }
            public boolean onPayload(String p, String c, byte[] b) { return false; }
            public boolean onWrite(String p, String c, byte[] b) {
                BluetoothGattCharacteristic chr = gatt.getService(UUID.fromString(p)).getCharacteristic(UUID.fromString(c));
                chr.setValue(b);
                return gatt.writeCharacteristic(chr);
            }
        };
        List<String> seen = new ArrayList<>();
        phone.resultListeners.add(values -> {
            for (String key : new TreeSet<>(values.getKeys())) {
                seen.add(key + "=" + (key.endsWith("status") ? PacketUtil.toHex(values.getBytes(key)) : values.getString(key)));
            }
        });
        gatt = result.getDevice().connectGatt(app, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == BluetoothProfile.STATE_CONNECTED) g.discoverServices();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                main.post(() -> phone.onWriteResult(c.getUuid().toString(), status));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                main.post(() -> phone.handlePayload(value, c.getUuid().toString()));
            }
        });
        idle();

        phone.requestVersion();
        idle();
        phone.requestInfo();
        idle();
        phone.requestSync();
        idle();
        phone.sendTimeSync(0, System.currentTimeMillis());
        idle();
        File file = File.createTempFile("img", ".bin");
        byte[] data = new byte[40];
        Arrays.fill(data, (byte) 0x5A);
        Files.write(file.toPath(), data);
        phone.uploadFile(file);
        idle();

        assertEquals(Arrays.asList("bl422=1.0.3", "sd422=100", "v422=2.4.1", "s422=00A1B2C3D4E50042",
                "cmac=0DB947802E15F36A104BD822079E513C", "afstatus=01002f6859", "wstatus=0100f0"), seen);
        assertArrayEquals(data, standIn.upload.toByteArray());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
