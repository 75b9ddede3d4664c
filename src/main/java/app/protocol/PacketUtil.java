/*
 * Frame helpers: a checksum that skips the sync byte and keeps five bits, the rolling sequence
 * bits for multi-block sends, and hex text for logging.
 */
package app.protocol;

/** Frame sums, block sequence bits and hex text for the frame protocol. */
public class PacketUtil {

    /**
     * 5-bit checksum over bytes 1 to n (byte 0, the sync byte, is left out).
     */
    public static int checksum(byte[] bytes, int n) {
        int sum = 0;
        // Stops at n or the array end, whichever is first, so an n past the end is tolerated, and
        // an n below 1 gives 0.
        for (int i = 1; i <= n && i < bytes.length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum & 0x1F;
    }

    /**
     * Sequence bits (5-7) of the next block: 0xE0 marks the last block, the others count
     * 0x20, 0x40 ... 0xC0, 0x00, ... from prev.
     */
    public static int nextSyncBits(int prev, int length, int offset, int total) {
        if (offset + length >= total) {
            return 0xE0;
        }
        // Example: prev 0xC0 gives 0xE0 % 0xE0 = 0, and prev 0xE0 gives 0x100 % 0xE0 = 0x20, so
        // 0xE0 only comes from the last-block test.
        return ((prev & 0xE0) + 0x20) % 0xE0;
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Hex text of a packet, for the log. */
    public static String checkPacket(byte[] bytes) {
        return toHex(bytes);
    }
}
