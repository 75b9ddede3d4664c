package app.device;

/** Custom listener interface for status updates. */
public interface StatusCallback
{
    /**
     * StatusForwarder treats GATT_SUCCESS with STATE_CONNECTED apart from every other pair.
     */
    void onStatus(int status, int newState);
}
