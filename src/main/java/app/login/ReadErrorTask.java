/*
 * Runnable that logs a read failure with its data type and status, then passes both to the read
 * error listener of the connection's primary device, skipping each step whose target is null.
 */
package app.login;

import app.checkout.ClientListener;
import app.device.BaseDevice;
import app.device.DfuTransferManager;
import app.device.ReadErrorListener;

/**
 * {@link Runnable} that forwards a read error to the connection's
 * message log and to the device's read error listener.
 */
public class ReadErrorTask implements Runnable {

    public final BleScanner owner;
    public BleConnection client;
    public final String dataType;
    public final int status;


    public ReadErrorTask(BleScanner owner, String dataType, int status) {
        this.owner = owner;
        this.dataType = dataType;
        this.status = status;
        // Captures the connection at construction, so run() reports to that connection even if
        // owner.connection changes later.
        this.client = this.owner.connection;
    }


    @Override
    public void run() {
        BleConnection client = this.client;
        String dataType = this.dataType;
        int status = this.status;
        Logger sink = client.logger;
        if (sink != null) {
            String message = "Read error notification datatype = " + dataType + ", status = " + status;
            sink.log(message);
        }
        ClientListener device = client.clientListener;
        if (device != null) {
            BaseDevice listeners = device.primary;
            if (listeners != null) {
                ReadErrorListener readErrorListener = listeners.readErrorListener;
                // Only a non-null listener is called, and its onReadError is reached through a
                // DfuTransferManager cast.
                if (readErrorListener != null) {
                    ((DfuTransferManager) readErrorListener).onReadError(dataType, status);
                }
            }
        }
    }
}
