package app.device;

/** Custom listener interface for write result values. */
public interface WriteResultListener
{
    /**
     * ProtocolDevice treats a writeResult of 0 as success and retries otherwise.
     */
    void onWriteResult(String key, int writeResult);
}
