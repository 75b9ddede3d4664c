/*
 * Records Bluetooth LE scan results in the owner's deviceMap, keyed by address, and in its
 * resultList. It calls owner.notifyUpdate() only when more than 80 ms have passed since the last
 * call, keeping its counters and timestamps between callbacks.
 */
package app.login;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Scan callback that records the scanned Bluetooth devices in the owner's
 * collections and refreshes the owner at most every 80 ms.
 */
public class BleScanCallback implements BluetoothAdapter.LeScanCallback {

    public final BleScanner owner;
    public int repeatCount;
    public long lastFlushTime;
    public long lastScanTime;


    @Override
    public void onLeScan(BluetoothDevice device, int rssi,
                         byte[] scanRecord) {
        String address = device.getAddress();
        String name = device.getName();
        // The display label falls back to the address when the device reports no name or an empty
        // one.
        ItemKeys.ItemKey key = new ItemKeys.ItemKey((name == null) || ("".equals(name)) ? address : name,
                                  address, rssi);
        int keyPos;
        if (! this.owner.deviceMap.containsKey(address)) {
            this.owner.deviceMap.put(address, device);
            this.owner.resultList.add(key);
            // A newly seen address resets repeatCount to 0, and each repeat sighting increments
            // it.
            this.repeatCount = 0;
        } else {
            // indexOf relies on ItemKey's equals, and the entry is replaced only when the signal
            // strength changed.
            keyPos = this.owner.resultList.indexOf(key);
            if (keyPos != -1) {
                ItemKeys.ItemKey diKey = this.owner.resultList.get(keyPos);
                if (key.rssi != diKey.rssi) this.owner.resultList.set(keyPos, key);
            }
            this.repeatCount++;
        }

        this.lastScanTime = System.currentTimeMillis();
        // The test is strictly greater: after a flush at 1000 ms, a scan at 1080 does not notify
        // but one at 1081 does.
        if ((this.lastScanTime - this.lastFlushTime) > 80L) {
            this.owner.notifyUpdate();
            this.lastFlushTime = this.lastScanTime;
        }
    }

    public BleScanCallback(BleScanner owner) {
        this.owner = owner;
        this.repeatCount = 0;
        this.lastFlushTime = 0L;
        this.lastScanTime = 0L;
    }
}
