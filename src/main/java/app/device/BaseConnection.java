package app.device;

import android.os.Handler;

import app.ble.ByteStore;
import app.ble.GattValueSource;
import app.ble.ValueListener;

import java.util.ArrayList;
import java.util.HashMap;

/** Superclass for wrapping BLE connection devices. */
public abstract class BaseConnection
{
    // construction

    /** Base constructor - initializes the service map. */
    public BaseConnection()
    {
        // This runs before subclass field initializers, so a subclass init() sees its own fields
        // still null or zero.
        init();
    }


    // BLE interface

    /**
     * BLE connection init.
     */
    public abstract void init();


    /**
     * Service map (service uuid --> { characteristic uuids }).
     */
    public HashMap<String, String[]> serviceMap = null;


    // Helper interface methods

    public HashMap<String, byte[]> dataMap = null;


    /**
     * Base method sets custom data value.
     * @param data the value raw bytes
     * @param uuid uuid for which data to set
     */
    public void putData(byte[] data, String uuid)
    {
        if (dataMap == null)
        {
            dataMap = new HashMap<>();
        }
        // A copy is kept, so later changes to the caller's array do not reach the map. A null data
        // throws NullPointerException.
        dataMap.put(uuid, data.clone());
    }


    // Value Reader Interface

    public PayloadHandler payloadHandler = null;
    public WriteResultListener writeResultListener = null;
    public ReadErrorListener readErrorListener = null;
    public StatusCallback statusListener = null;
    public ArrayList<ValueListener> resultListeners = new ArrayList<>();


    /**
     * Notifies the result listeners with the values for the key,
     * or with all values when no key is given.
     * @param key the data key, may be null
     */
    public void dispatch(String key)
    {
        if (key != null)
        {
            // getReader ignores its key unless a subclass overrides it, so both branches pass the
            // same full reader.
            dispatchResult(getReader(key));
        }
        else
        {
            dispatchResult(createReader());
        }
    }


    /**
     * Notifies the result listeners with a single value.
     * @param data the data to pass
     * @param key key value
     */
    public void dispatchData(byte[] data, String key)
    {
        // Wraps just this one value, and the caller's array is stored without a copy.
        ByteStore reader = new ByteStore(key);
        HashMap<String, byte[]> map = new HashMap<>();
        map.put(key, data);
        reader.dataMap = map;
        dispatchResult(reader);
    }


    /**
     * Gets the value reader for a key.
     * @param key get a value reader for this key
     * @return the value source, by default the one for all values
     */
    public GattValueSource getReader(String key)
    {
        return createReader();
    }


    /**
     * Gets the value reader for the stored values.
     * @return the value source
     */
    public abstract GattValueSource createReader();


    public StatusCallback getStatusListener()
    {
        return statusListener;
    }


    public PayloadHandler getPayloadHandler()
    {
        return payloadHandler;
    }


    /**
     * Notifies all result listeners
     *
     * @param values the value reader to pass
     */
    public void dispatchResult(GattValueSource values)
    {
        // A Handler built this way uses the calling thread's Looper, so this must run on a Looper
        // thread. Listeners run later on that thread, not inside this call.
        Handler handler = new Handler();

        for (ValueListener listener : resultListeners)
        {
            // Every listener gets the same values object.
            handler.post(new ResultTask(listener, values));
        }
    }
}
