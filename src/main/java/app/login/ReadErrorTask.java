package app.login;

import app.device.DeviceController;
import app.device.listener.ListenerSet;
import app.device.listener.ReadErrorAdapter;
import app.device.listener.ReadErrorListener;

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
        // The connection is fixed here rather than read in run(), so a later change to
        // owner.connection does not redirect this error.
        this.client = this.owner.connection;
    }


    @Override
    public void run() {
        BleConnection client = this.client;
        String dataType = this.dataType;
        int status = this.status;
        // client must be non-null. The message sink and each listener level are optional, and each
        // is skipped when null.
        MessageSink sink = client.messageSink;
        if (sink != null) {
            String message = "Read error notification datatype = " + dataType + ", status = " + status;
            ((MessageLog) sink).append(message);
        }
        DeviceController device = client.device;
        if (device != null) {
            ListenerSet listeners = device.listeners;
            if (listeners != null) {
                // Read once into a local, so the null check and the call use the same reference.
                ReadErrorListener readErrorListener = listeners.readErrorListener;
                if (readErrorListener != null) {
                    ((ReadErrorAdapter) readErrorListener).onReadError(dataType, status);
                }
            }
        }
    }
}
