/*
 * Stand-in for the BLE device the app talks to (the peripheral answering ProtocolDevice's frame
 * protocol), run on Robolectric's Bluetooth shadows. It advertises a name, an address, an RSSI,
 * ProtocolDevice's service UUID and the one the scan filter's service switch asks for
 * (FilterSettings) through ShadowBluetoothLeScanner, accepts the GATT connection the
 * app opens, offers ProtocolDevice's frame characteristic and the standard battery level, and
 * answers each frame written to it with the reply ProtocolDevice parses, computed from the small
 * device record below. DfuTransferManager's UUIDs are blanked ("") in the code, so it gets no
 * service here.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.protocol.Frame;
import app.protocol.PacketUtil;

import d.b.a.a.c.l.r;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class BleDeviceStandIn {

    public static final UUID SERVICE = UUID.fromString("5b774111-d526-7b9a-4ae7-e59d015d79ed");
    public static final UUID FILTER_SERVICE = UUID.fromString("EF680100-9B35-4933-9B10-52FFA9740042");
    public static final UUID FRAMES = UUID.fromString("5b774321-d526-7b9a-4ae7-e59d015d79ed");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // ---- the device record ----
    public String name = "Ocelot-0042";
    public String address = "C0:FF:EE:00:00:42";
    public int rssi = -58;
    public long serial = 0x00A1B2C3D4E50042L;
    public int[] firmware = {2, 4, 1};
    public int[] bootloader = {1, 0, 3};
    public int softDevice = 100;
    public byte[] cmac = {0x3C, 0x51, (byte) 0x9E, 0x07, 0x22, (byte) 0xD8, 0x4B, 0x10,
            0x6A, (byte) 0xF3, 0x15, 0x2E, (byte) 0x80, 0x47, (byte) 0xB9, 0x0D};
    /** Feature active until this device time (seconds since 1989-12-31 UTC); -1: no limit. */
    public long featureUntil = 1_500_000_000L;
    public int battery = 87;

    // ---- what the device received ----
    public final List<byte[]> frames = new ArrayList<>();
    public final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    public int uploadId = -1;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public BluetoothDevice device;
    public BluetoothGatt gatt;

    /** Switches the adapter on and starts advertising; the app's next scan finds the device. */
    public BleDeviceStandIn advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        // Scans started later get it from the shadow; scans already running hear it now (no
        // filter, or a matching one).
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            ScanCallback callback = scan.scanCallback();
            if (callback != null && (filters == null || filters.isEmpty()
                    || filters.stream().anyMatch(filter -> filter.matches(result)))) {
                handler.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
        return this;
    }

    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(3 + 34 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[] {2, 0x01, 0x06});
        ad.put((byte) 33).put((byte) 0x07)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits())
                .putLong(FILTER_SERVICE.getLeastSignificantBits()).putLong(FILTER_SERVICE.getMostSignificantBits());
        ad.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return ad.array();
    }

    /** A new GATT connection from the app: offer the services and accept it. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService frameService = new BluetoothGattService(SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic frames = characteristic(FRAMES,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        frameService.addCharacteristic(frames);
        BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = characteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        level.setValue(new byte[] {(byte) battery});
        batteryService.addCharacteristic(level);
        shadow.addDiscoverableService(frameService);
        shadow.addDiscoverableService(batteryService);
        shadow.allowCharacteristicNotification(frames);
        shadow.allowCharacteristicNotification(level);
        shadow.setGattCallback(new Device(shadow.getGattCallback()));
        handler.post(() -> shadow.notifyConnection(address));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** The reply to one frame from the phone (3) to the device (5), or null for none. */
    public byte[] answer(byte[] bytes) {
        Frame f = r.a_6(bytes);
        if (f.source != 3 || f.destination != 5 || (bytes[0] & 0x1F) != PacketUtil.checksum(bytes, bytes.length - 1)) {
            return null;
        }
        frames.add(bytes);
        int command = f.command & 0xFF;
        if (f.type == 0 && command == 4) {
            ByteBuffer v = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
            v.putShort((short) softDevice);
            v.putShort((short) bootloader[2]).putShort((short) bootloader[1]).putShort((short) bootloader[0]);
            v.putShort((short) firmware[2]).putShort((short) firmware[1]).putShort((short) firmware[0]);
            return reply(f, v.array());
        } else if (f.type == 0 && command == 6) {
            return reply(f, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(serial).array());
        } else if (f.type == 0 && command == 7) {
            return reply(f, cmac);
        } else if (f.type == 0 && command == 8) {
            return reply(f, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) featureUntil).array());
        } else if (f.type == 11 && command == 2 && f.payload.length >= 10) {
            // Size announce: the file id in bytes 0-1, the length in bytes 6-9.
            uploadId = r.a(f.payload);
            upload.reset();
            return reply(f, new byte[] {f.payload[0], f.payload[1]});
        } else if (f.type == 11 && command == 3 && uploadId != -1) {
            upload.write(f.payload, 0, f.payload.length);
            if ((f.sync & 0xE0) == 0xE0) {
                byte[] id = {(byte) uploadId, (byte) (uploadId >> 8)};
                uploadId = -1;
                return r.a(r.a(5, 3, 11, 0x83, id));
            }
        }
        return null;
    }

    private static byte[] reply(Frame request, byte[] payload) {
        return r.a(r.a(5, 3, request.type, request.command | 0x80, payload));
    }

    /** Passes every event on to the app's callback; after each frame write, sends the reply. */
    class Device extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Device(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            byte[] reply = FRAMES.equals(c.getUuid()) && status == 0 ? answer(c.getValue()) : null;
            if (reply != null) {
                handler.post(() -> {
                    c.setValue(reply);
                    app.onCharacteristicChanged(g, c, reply);
                });
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
