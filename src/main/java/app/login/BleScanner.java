/*
 * A process-wide singleton that owns the adapter, the scan state and the one current GATT
 * connection. startScan clears and refills deviceMap and resultList through the two scan
 * callbacks, and stopTask ends the scan after SCAN_PERIOD. connect replaces the current
 * BleConnection and gatt. Every gattCallback event is checked against them and posted to the main
 * handler as a task. Because of that, the device sees connection changes, reads, notifications and
 * write results in order on the main thread. Scan starts and stops are also posted, so the shared
 * lists are cleared only on the main thread.
 */
package app.login;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide BLE manager: scans for devices into resultList, connects one BleConnection at a time
 * and hands the GATT events of that connection to its device on the main thread.
 */
public class BleScanner {

    /**
     * Set once by getInstance with the application context, so no activity is held.
     */
    public static BleScanner instance = null;

    /** Length of one scan in ms; StopScanTask ends it. */
    public static final long SCAN_PERIOD = 10000L;

    /** Client characteristic configuration descriptor, written to enable notifications. */
    public static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public Logger logger;
    /**
     * The only connection that GATT events are delivered to; connect replaces it.
     */
    public BleConnection connection = null;
    /**
     * The gatt of the latest connect; postState and onServicesDiscovered compare callbacks against
     * it, so events from a replaced gatt are dropped.
     */
    public BluetoothGatt bluetoothGatt = null;
    public boolean closeOnDisconnect = true;
    public boolean scanning = false;
    public BluetoothAdapter bluetoothAdapter = null;
    /**
     * Two callbacks because startScan picks the scan API by SDK level.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BleScanCallback(this);
    public ScanCallback scanCallback = new LeScannerCallback(this);
    /**
     * Keyed by address; LeScannerCallback uses it to tell a new device from a repeat, and
     * startScan clears it.
     */
    public HashMap<String, BluetoothDevice> deviceMap = new HashMap<>();
    /** name (or address), address and rssi of each device found. */
    public List<ItemKeys.ItemKey> resultList = Collections.synchronizedList(new ArrayList<ItemKeys.ItemKey>());
    /** Service UUID the scan is limited to; null scans for every device. */
    public String serviceFilter = null;
    /** Run on the main thread whenever resultList or scanning changed (the scan screen). */
    public Runnable updateListener = null;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance so that removeCallbacks can find and cancel the pending stop.
     */
    public final Runnable stopTask = new StopScanTask(this);

    public BleScanner(Context context) {
        logger = new Logger(context);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager the adapter stays null, and startScan and connect then do
        // nothing.
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
        }
    }

    public static synchronized BleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanner(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Clears the results and scans for SCAN_PERIOD ms (StartScanTask).
     */
    public static void startScan(BleScanner s) {
        if (s.bluetoothAdapter == null) {
            return;
        }
        // Cancels the stop timer of an earlier scan so it cannot end this one early.
        s.handler.removeCallbacks(s.stopTask);
        if (s.scanning) {
            // A scan still running is stopped right away before the lists are cleared and scanning
            // starts again.
            s.stopTask.run();
        }
        s.deviceMap.clear();
        s.resultList.clear();
        s.scanning = true;
        // The pre-Lollipop path uses startLeScan with leScanCallback, and serviceFilter is not
        // applied there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            s.bluetoothAdapter.startLeScan(s.leScanCallback);
        } else {
            BluetoothLeScanner leScanner = s.bluetoothAdapter.getBluetoothLeScanner();
            // getBluetoothLeScanner returns null while Bluetooth is off.
            if (leScanner != null) {
                // null, not an empty list, for no filter
                List<ScanFilter> filters = s.serviceFilter == null ? null : Collections.singletonList(
                        new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(s.serviceFilter)).build());
                leScanner.startScan(filters, new ScanSettings.Builder().build(), s.scanCallback);
            }
        }
        // A scan started at time t ends at t + 10000 ms unless startScan or scan(false) runs
        // first.
        s.handler.postDelayed(s.stopTask, SCAN_PERIOD);
        s.notifyUpdate();
    }

    /**
     * Posts StartScanTask, or StopScanTask when a scan is running.
     */
    public void scan(boolean enable) {
        if (enable) {
            // Posting moves the clearing of the lists and the change of scanning onto the main
            // thread.
            handler.post(new StartScanTask(this));
        } else if (scanning) {
            // Stops now instead of waiting for the timer; with no scan running nothing is posted.
            handler.removeCallbacks(stopTask);
            handler.post(stopTask);
        }
    }

    public void notifyUpdate() {
        // The field is read once, so a listener cleared between the check and the post is never
        // posted as null.
        Runnable listener = updateListener;
        if (listener != null) {
            handler.post(listener);
        }
    }

    /**
     * Connects c; its connectionState hears of the result.
     */
    public void connect(Context context, BleConnection c) {
        if (bluetoothAdapter == null) {
            return;
        }
        // Only one connection is kept: a different earlier one is disconnected first, while
        // calling again with the same c keeps it.
        if (connection != null && connection != c) {
            connection.disconnect();
        }
        connection = c;
        // autoConnect is false, so this is a direct connection attempt; the new gatt replaces
        // bluetoothGatt before any of its callbacks arrive.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(c.address).connectGatt(context, false, gattCallback);
    }

    /**
     * Turns off the notifications of the connection before the gatt is disconnected and closed.
     */
    public void close(BluetoothGatt gatt) {
        BleConnection c = connection;
        // With no current connection nothing is written.
        if (c != null) {
            setNotifications(gatt, c, false);
        }
    }

    public void setNotifications(BluetoothGatt gatt, BleConnection c, boolean enable) {
        // getUUIDMap gives each service UUID with the characteristic UUIDs to subscribe to.
        for (Map.Entry<String, String[]> entry : c.getUUIDMap().entrySet()) {
            for (String chr : entry.getValue()) {
                BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, entry.getKey(), chr);
                // The CCC descriptor is written only after the local registration succeeds; the
                // remote device sends notifications only once that descriptor is written.
                if (characteristic != null && gatt.setCharacteristicNotification(characteristic, enable)) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
                    if (descriptor != null) {
                        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }
    }

    /**
     * Returns the characteristic holding value, or null when the gatt does not have it or a UUID
     * is not one ("" included).
     */
    public BluetoothGattCharacteristic createCharacteristic(byte[] value, String svc, String chr) {
        // Uses the current bluetoothGatt, so before the first connect it always returns null.
        BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, svc, chr);
        if (characteristic != null) {
            characteristic.setValue(value);
        }
        return characteristic;
    }

    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String svc, String chr) {
        if (gatt == null || svc == null || chr == null) {
            return null;
        }
        try {
            BluetoothGattService service = gatt.getService(UUID.fromString(svc));
            // UUID.fromString throws IllegalArgumentException on malformed text, caught below; an
            // unknown service also gives null.
            return service == null ? null : service.getCharacteristic(UUID.fromString(chr));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Reports a state change of the current gatt to its connection, on the main thread. */
    public void postState(BluetoothGatt gatt, final int status, final int newState) {
        final BleConnection c = connection;
        if (c == null || gatt != bluetoothGatt) {
            return;
        }
        // Set on the callback thread before posting, so connectionState already sees the new
        // value; any failure or other state gives false.
        c.connected = newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS;
        handler.post(new Runnable() {
            @Override
            public void run() {
                c.connectionState(status, newState);
            }
        });
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A good connection is reported once its services are known.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
                    && gatt.discoverServices()) {
                // When discoverServices returns false, the code falls through and reports the
                // connection state now, without notifications.
                return;
            }
            postState(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BleConnection c = connection;
            if (c != null && gatt == bluetoothGatt) {
                // Notifications are requested before the connection is reported, so the device
                // hears of the connection only after subscribing started.
                setNotifications(gatt, c, true);
            }
            // The connection is reported as good here whatever status discovery gave.
            postState(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The older API passes the value on the characteristic, and the newer one passes it as
            // a parameter; both go through the value overload, so there is one posting path.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (connection != null) {
                handler.post(new DataNotifyTask(BleScanner.this, characteristic.getUuid().toString(), value));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (connection == null) {
                return;
            }
            String uuid = characteristic.getUuid().toString();
            // A good read is handled exactly like a notification (DataNotifyTask), and a failed
            // one becomes ReadErrorTask with its status.
            handler.post(status == BluetoothGatt.GATT_SUCCESS ? new DataNotifyTask(BleScanner.this, uuid, value)
                    : new ReadErrorTask(BleScanner.this, uuid, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (connection != null) {
                // The GATT status is passed through as is; WriteResultListener treats 0 as
                // success.
                handler.post(new WriteNotifyTask(BleScanner.this, characteristic.getUuid().toString(), status));
            }
        }
    };
}
