/*
 * Holds the fields of one protocol frame and serializes them as a six-byte header (sync, length,
 * source, destination, type, command) followed by the payload.
 */
package app.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Frame {
    public byte sync = 0;
    public byte length = 0;
    public byte source = 0;
    public byte destination = 0;
    public byte type = 0;
    public byte command = 0;
    public byte[] payload = null;

    public byte[] toBytes() {
        // length is read unsigned: a byte of -56 (0xC8) gives 200 payload bytes and a 206-byte
        // buffer; payload must then hold at least that many bytes.
        ByteBuffer buffer = ByteBuffer.allocate(6 + (length & 0xFF));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(sync);
        buffer.put(length);
        buffer.put(source);
        buffer.put(destination);
        buffer.put(type);
        buffer.put(command);
        // With a null payload the output still has 6 + length bytes, the payload part left
        // zero-filled.
        if (payload != null & (length & 0xFF) > 0) {
            for(int i = 0; i < (length & 0xFF); i++) {
                buffer.put(payload[i]);
            }
        }
        return buffer.array();
    }
}
