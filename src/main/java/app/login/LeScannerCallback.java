/*
 * Turns each Lollipop-and-later scan result, single or batched, into an entry of the scanner's
 * deviceMap and resultList. It also throttles the scanner's update notifications. Both result
 * paths end in handleResult, which updates the shared lists and then decides whether to notify.
 */
package app.login;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Callback for the Bluetooth LE scanner API available since Android 5.0 (API 21).
 */
public class LeScannerCallback extends ScanCallback {
    /**
     * Reset to 0 on each new address and incremented on every repeat result, so it counts results
     * since the last new device.
     */
    public int scanCount = 0;
    /**
     * Starts at 0, so the first result always triggers notifyUpdate().
     */
    public long lastReportTime = 0;
    /**
     * Holds only the time of the latest handleResult.
     */
    public long currentTime = 0;
    //length of time between BLE element reporting
    private static final int ELEMENT_REPORT_DELAY = 80;

    public final BleScanner scanner;

    public LeScannerCallback(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
        for(ScanResult result : results) {
            // Each result of a batch is handled like a single result, so a batch can add several
            // devices but notifies at most once per 80 ms window.
            this.handleResult(result);
        }
    }

    /**
     * Only the superclass runs; a failed scan reaches neither the scanner nor the user.
     */
    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        this.handleResult(result);
    }

    /**
     * Handles a device scan result.
     * @param result The scan result from the Bluetooth device.
     */
    @TargetApi(21)
    public final void handleResult(final ScanResult result) {
        String addr = result.getDevice().getAddress();
        String name = result.getDevice().getName();
        int rssi = result.getRssi();

        // The display name falls back to the address when the device name is null or empty.
        ItemKeys.ItemKey rkey = new ItemKeys.ItemKey(name == null || "".equals(name) ? addr : name, addr, rssi);

        // deviceMap is keyed by address. A first sighting adds the device to both deviceMap and
        // resultList.
        if(!scanner.deviceMap.containsKey(addr)) {
            scanner.deviceMap.put(addr, result.getDevice());
            scanner.resultList.add(rkey);
            scanCount = 0; //reset device seen count since this is a new device
        } else {
            // Lookup depends on ItemKey equality. With no match (-1) the list is left unchanged,
            // but scanCount still grows.
            int index = scanner.resultList.indexOf(rkey);
            if(index != -1) {
                ItemKeys.ItemKey mkey = scanner.resultList.get(index);
                if(rkey.rssi != mkey.rssi) {
                    // Only an RSSI change replaces the entry, with the fresh key; the same RSSI
                    // leaves the old entry in place.
                    scanner.resultList.set(index, rkey);
                }
            }

            scanCount++;
        }

        //Do we need to report devices?
        currentTime = System.currentTimeMillis();
        // Times are in milliseconds, so updates go out at most once per 80 ms. Results inside that
        // window are reported only with the next result after it.
        if(currentTime - lastReportTime > ELEMENT_REPORT_DELAY) {
            // Example: after a report at 1000 ms, a result at 1050 ms is not reported and one at
            // 1081 ms is.
            scanner.notifyUpdate();
            lastReportTime = currentTime;
        }
    }
}
