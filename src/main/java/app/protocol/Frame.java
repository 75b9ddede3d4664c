package app.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Frame {
    public byte type = 0;
    public byte length = 0;
    public byte sequence = 0;
    public byte flags = 0;
    public byte reserved1 = 0;
    public byte reserved2 = 0;
    public byte[] payload = null;

    public byte[] toBytes() {
        // Length is read unsigned: 6 header bytes plus 0 to 255 payload bytes, so (byte)0xC8 gives
        // a 206-byte frame.
        ByteBuffer buffer = ByteBuffer.allocate(6 + (length & 0xFF));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(type);
        buffer.put(length);
        buffer.put(sequence);
        buffer.put(flags);
        buffer.put(reserved1);
        buffer.put(reserved2);
        // Payload must hold at least length bytes; if it is null, the payload area stays
        // zero-filled.
        if (payload != null & (length & 0xFF) > 0) {
            for(int i = 0; i < (length & 0xFF); i++) {
                buffer.put(payload[i]);
            }
        }
        return buffer.array();
    }
}
