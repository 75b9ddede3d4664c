/*
 * Runnable that logs a write result with its data type and status, then passes both to the write
 * result listener of the connection's primary device, skipping each step whose target is null.
 */
package app.login;

import app.checkout.ClientListener;
import app.device.BaseDevice;
import app.device.WriteResultListener;

/**
 * {@link Runnable} that forwards a write result to the connection's
 * message log and to the device's write listener.
 */
public class WriteNotifyTask implements Runnable {

    public final BleScanner owner;
    public BleConnection client;
    public final String dataType;
    public final int status;


    public WriteNotifyTask(BleScanner owner, String dataType, int status) {
        this.owner = owner;
        this.dataType = dataType;
        this.status = status;
        // The connection is fixed when the task is built, so run() reports to it even if
        // owner.connection is replaced first.
        this.client = this.owner.connection;
    }


    @Override
    public void run() {
        BleConnection client = this.client;
        String dataType = this.dataType;
        int status = this.status;
        Logger sink = client.logger;
        if (sink != null) {
            String message = "Write notification datatype = " + dataType + ", status = " + status;
            sink.log(message);
        }
        ClientListener device = client.clientListener;
        if (device != null) {
            BaseDevice listeners = device.primary;
            if (listeners != null) {
                WriteResultListener writeListener = listeners.writeResultListener;
                if (writeListener != null) {
                    // The status is passed on unchanged; this task does not treat any value as
                    // success or failure.
                    writeListener.onWriteResult(dataType, status);
                }
            }
        }
    }
}
