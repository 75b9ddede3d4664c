package app.device;

/** Custom listener interface for binary data. */
public interface PayloadHandler
{
    /**
     * ProtocolDevice ignores data whose uuid differs from its characteristic uuid.
     */
    void handlePayload(byte[] data, String uuid);
}
