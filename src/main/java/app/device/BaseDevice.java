package app.device;

import app.checkout.ClientListenerBase;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

/** Contains device methods. */
@SuppressWarnings("WeakerAccess")
public abstract class BaseDevice extends BaseConnection
{
    /** Sends a time sync command. */
    public abstract void sendTimeSync(int value, long longValue);


    /**
     * While this is null, ProtocolDevice drops every outgoing frame in enqueueFrame.
     */
    public ClientListenerBase transport = null;


    /**
     * @param data the value raw bytes
     * @param uuid uuid of the data
     */
    public abstract void onDataWritten(byte[] data, String uuid);


    public abstract void onMtuChanged();


    public abstract void onBondStateChanged();


    public abstract void onRawData(byte[] bytes);


    public abstract void onNotify();


    public abstract void onError();


    public abstract void onConnected();


    public abstract void onDisconnected();


    /**
     * Converts the specified Unix millisecond number to seconds since
     * 1989-12-31 00:00:00 UTC.
     * @param number the value to convert
     * @return the converted number
     */
    public long toDeviceTime(long number)
    {
        // The base is built in UTC. Integer division truncates toward zero. Example: a number
        // 90,000 ms after the base gives 90, and a number before the base gives zero or a negative
        // result.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(1989, Calendar.DECEMBER, 31, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return (number-cal.getTimeInMillis())/1000;
    }


    public abstract void onFileRead(File file);


    public abstract void onFileDownloaded(File file);


    public abstract void requestVersion();


    public abstract void requestReset();


    public abstract void requestBattery();


    public abstract void requestInfo();


    public abstract void uploadFile(File firmwareFile);


    public abstract void requestSync();


}
