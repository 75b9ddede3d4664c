/*
 * Restarts an OTA run: otaState becomes OTA_DISCONNECT (2), the owner listens for status, then
 * steps.
 */
package app.checkout;

public class ResumeTask implements Runnable {
    public final FirmwareUpdater owner;

    public ResumeTask(FirmwareUpdater mgr) {
        owner = mgr;
    }

    @Override
    public void run() {
        owner.otaState = 2;
        owner.transport.statusListener = owner;
        owner.stepOta();
    }
}
