/*
 * Stops a running BLE scan. It clears the scanning flag, stops the scan through the callback that
 * fits the API level, then notifies the scanner of the change.
 */
package app.login;

import android.os.Build;

/**
 * Task for stopping a BLE scan.
 */
public class StopScanTask implements Runnable {
    public final BleScanner scanner;

    public StopScanTask(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        // Cleared before the stop call, so anything that reads scanning during it sees the scan as
        // ended.
        scanner.scanning = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanner.bluetoothAdapter.stopLeScan(scanner.leScanCallback);
        } else {
            // getBluetoothLeScanner returns null while Bluetooth is off, and then stopScan is
            // skipped.
            if (scanner.bluetoothAdapter.getBluetoothLeScanner() != null) {
                scanner.bluetoothAdapter.getBluetoothLeScanner().stopScan(scanner.scanCallback);
            }
        }
        // Runs on both API paths, even when no scan could be stopped.
        scanner.notifyUpdate();
    }
}
