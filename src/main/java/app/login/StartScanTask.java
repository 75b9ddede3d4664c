package app.login;

/**
 * Task to start a BLE scan.
 */
public class StartScanTask implements Runnable {
    public final BleScanner scanner;

    public StartScanTask(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        // All start logic lives in BleScanner.startScan.
        BleScanner.startScan(scanner);
    }
}
