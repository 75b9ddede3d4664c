/*
 * Runnable that logs a received data payload as hex on the connection's logger. It then hands the
 * bytes and their data type to the payload handler of the connection's primary device, skipping
 * any step whose target is null.
 */
package app.login;

import app.checkout.ClientListener;
import app.device.BaseDevice;

/**
 * {@link Runnable} that forwards a data notification to the connection's
 * message log and to the device's data listener.
 */
public class DataNotifyTask implements Runnable {

    public final BleScanner owner;
    public BleConnection client;
    public final String dataType;
    public final byte[] data;


    public DataNotifyTask(BleScanner owner, String dataType, byte[] data) {
        this.owner = owner;
        this.dataType = dataType;
        this.data = data;
        // The connection is captured when the task is built, so run() uses it even if
        // owner.connection changes before the task executes.
        this.client = this.owner.connection;
    }


    @Override
    public void run() {
        BleConnection client = this.client;
        String dataType = this.dataType;
        byte[] data = this.data;
        Logger sink = client.logger;
        if (sink != null) {
            String message = "Data notification datatype = " + dataType + ",\nbytes = "
                + BleConnection.toHex(data) + ".";
            sink.log(message);
        }
        ClientListener device = client.clientListener;
        if (device != null) {
            BaseDevice listeners = device.primary;
            if ((listeners != null) && (listeners.getPayloadHandler() != null)) {
                device.primary.getPayloadHandler().handlePayload(data, dataType);
            }
        }
    }
}
