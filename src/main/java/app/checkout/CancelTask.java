/*
 * Aborts the owner's firmware update: cancels its pending timeout callback, clears the timer
 * fields, reports onUpdateFailed if a listener is set, and sets otaState to 0 (OTA_NONE).
 */
package app.checkout;

public class CancelTask implements Runnable {
    public final FirmwareUpdater owner;

    public CancelTask(FirmwareUpdater mgr) {
        owner = mgr;
    }

    @Override
    public void run() {
        if (owner.timeoutHandler != null && owner.timeoutTask != null) {
            owner.timeoutHandler.removeCallbacks(owner.timeoutTask);
        }
        owner.timeoutHandler = null;
        owner.timeoutTask = null;

        if (owner.listener != null)
            owner.listener.onUpdateFailed();
        owner.otaState = 0;
    }
}
