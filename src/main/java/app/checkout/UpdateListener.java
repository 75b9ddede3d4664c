/*
 * Receives update progress per device serial, plus success, update-failure and download-failure
 * results.
 */
package app.checkout;

/**
 * Firmware update progress and results from FirmwareUpdater.
 */
public interface UpdateListener {
    void onProgress(String serial, int percent);

    void onSuccess();

    void onUpdateFailed();

    void onDownloadFailed();
}
