package app.device;

/** Custom listener interface for status updates. */
public interface StatusCallback
{
    /**
     * StatusForwarder treats status 0 with type 2 apart from every other pair.
     */
    void onStatus(int status, int type);
}
