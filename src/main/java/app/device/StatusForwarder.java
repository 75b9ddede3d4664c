package app.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

/** Forwards connection status of a DFU transfer to its status listener. */
public class StatusForwarder implements StatusCallback
{
    public final DfuTransferManager owner;


    /**
     * Status forwarder constructor.
     * @param managerInstance the parent for forwarding status
     */
    public StatusForwarder(DfuTransferManager managerInstance)
    {
        owner = managerInstance;
    }


    /**
     * Handles a status change and forwards it to the owner's status listener.
     *
     * @param status the GATT status code
     * @param newState the new connection state
     */
    @Override
    public void onStatus(int status, int newState)
    {
        StatusCallback listener;
        // A successful connect passes through. When a firmware file is set in state 11, the owner
        // is told of the reset first.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
        {
            if (owner.firmwareFile != null && owner.transferState == 11)
            {
                owner.notifyReset();
            }
            listener = owner.statusListener;
            if (listener == null)
            {
                return;
            }
        }
        else
        {
            int state = owner.transferState;
            // Outside states 11 and 4, DFU mode ends and the listener is told, then wpercent 0xFF
            // is dispatched.
            if (state != 11 && state != 4)
            {
                owner.dfuMode = false;
                owner.dfuListener = null;

                StatusCallback current = owner.statusListener;
                if (current != null)
                {
                    current.onStatus(status, newState);
                }

                byte[] data = new byte[1];
                data[0] = (byte) 0xff;
                owner.dispatchData(data, "wpercent");
                return;
            }

            // reconnect the transport after a delay
            final long dfuResetDelayNeeded = 750;
            // The reconnect runs 750 ms later on this thread's Looper, so onStatus must be called
            // on a Looper thread.
            new Handler().postDelayed(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        owner.transport.reset();
                    }
                },
                dfuResetDelayNeeded);

            // State 4 becomes state 11 with DFU mode on, and the listener is not told.
            if (owner.transferState == 4)
            {
                owner.dfuMode = true;
                owner.transferState = 11;
                return;
            }
            listener = owner.statusListener;
            if (listener == null)
            {
                return;
            }
        }
        listener.onStatus(status, newState);
    }
}
