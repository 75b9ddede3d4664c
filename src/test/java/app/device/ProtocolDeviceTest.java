/*
 * Tests ProtocolDevice without Bluetooth: the inner Device is the ClientListener's fallback.
 * Device records each write and answers on the main looper by posting onWriteResult and, for file
 * commands, a reply frame back to phone. Writes can be refused a set number of times or accepted
 * silently. The tests cover the file upload framing, write retries, frame acceptance rules and
 * time conversion.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.ble.ByteStore;
import app.checkout.ClientCallback;
import app.checkout.ClientListener;
import app.protocol.Frame;
import app.protocol.PacketUtil;

import d.b.a.a.c.l.r;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolDeviceTest {

    static final long BASE = 631065600000L; // 1989-12-31 00:00:00 UTC
    static final byte[] V422 = {0x7E, 0x01, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0};
    static final byte[] SERIAL = {1, 2, 3, 4, 5, 6, 7, 8};

    /** The device end of the link: writes succeed (or fail) and the file transfer is answered. */
    class Device implements ClientCallback {
        /**
         * Replies are posted instead of called directly, so they arrive only when the looper is
         * idled and never inside the write call itself.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        final List<byte[]> got = new ArrayList<>();
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        /**
         * Count of upcoming writes to refuse.
         */
        int failures;
        int attempts;
        /**
         * When set, a write is accepted but gets neither a write result nor a reply.
         */
        boolean silent;

        public void reset() {}
        public String getProductId() { return "id"; }
        public boolean onReadError(String p, String c) { return false; }
        public boolean onPayload(String p, String c, byte[] b) { return false; }

        public boolean onWrite(String p, String c, byte[] b) {
            attempts++;
            // The check decrements after comparing: with failures 4, the first four calls return
            // false and every later call goes on normally.
            if (failures-- > 0) return false;
            got.add(b);
            if (silent) return true;
            // The write result is posted before any reply, so phone sees the ack first.
            handler.post(() -> phone.onWriteResult(c, 0));
            byte[] reply = answer(r.a_6(b));
            if (reply != null) handler.post(() -> phone.handlePayload(reply, c));
            return true;
        }

        byte[] answer(Frame f) {
            int cmd = f.command & 0xFF;
            // The size announcement (type 11, command 2) is answered with command 0x82 and the
            // payload {0, 0xF0}.
            if (f.type == 11 && cmd == 2) return reply(11, 0x82, new byte[] {0, (byte) 0xF0});
            if (f.type == 11 && cmd == 3) {
                file.write(f.payload, 0, f.payload.length);
                // Every block's payload is appended to file, but only a block whose sync has its
                // top three bits set (sync & 0xE0 == 0xE0) gets the 0x83 reply; with syncs 32, 64
                // and 224, only the third is answered.
                return (f.sync & 0xE0) == 0xE0 ? reply(11, 0x83, new byte[] {0, (byte) 0xF0}) : null;
            }
            return null;
        }
    }

    static byte[] reply(int type, int cmd, byte[] payload) {
        // Addressed 5 to 3, the pair frameRules shows phone accepts.
        return r.a(r.a(5, 3, type, cmd, payload));
    }

    ProtocolDevice phone;
    ClientListener link;
    Device device;
    List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        phone = new ProtocolDevice();
        link = new ClientListener(phone);
        device = new Device();
        link.fallback = device;
        link.handler = new Handler(Looper.getMainLooper());
        phone.resultListeners.add(values -> {
            StringBuilder sb = new StringBuilder();
            for (String key : new java.util.TreeSet<>(values.getKeys())) {
                sb.append(key).append('=').append(values instanceof ByteStore
                        ? PacketUtil.toHex(values.getBytes(key)) : values.getString(key)).append(' ');
            }
            seen.add(sb.toString().trim());
        });
    }

    void idle() {
        // Twenty seconds of looper time cover every posted reply and retry in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    static boolean checksumOk(byte[] b) {
        // The low five bits of the first byte must equal PacketUtil's checksum for the frame.
        return (b[0] & 0x1F) == PacketUtil.checksum(b, b.length - 1);
    }

    @Test
    public void uploadFileAnnouncesSizeStreamsBlocksAndReportsStatus() throws Exception {
        byte[] data = new byte[30];
        // Multiples of 7 make every byte differ, so a block that is out of order or repeated would
        // change the collected file.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File file = File.createTempFile("fw_", ".img");
        Files.write(file.toPath(), data);

        phone.uploadFile(file);
        idle();

        Frame size = r.a_6(device.got.get(0));
        assertEquals(11, size.type);
        assertEquals(2, size.command);
        // The announcement carries the id bytes 0 and 0xF0 and the file length 30.
        assertArrayEquals(new byte[] {0, (byte) 0xF0, 0, 0, 0, 0, 30, 0, 0, 0}, size.payload);
        List<String> blocks = new ArrayList<>();
        for (byte[] b : device.got.subList(1, 4)) {
            Frame f = r.a_6(b);
            assertEquals(true, checksumOk(b));
            blocks.add(f.type + "/" + f.command + "/" + f.payload.length + "/" + (f.sync & 0xE0));
        }
        // Thirty bytes go out as 14 + 14 + 2; the sync bits step through 32 and 64, and 224 marks
        // the last block.
        assertEquals(Arrays.asList("11/3/14/32", "11/3/14/64", "11/3/2/224"), blocks);
        assertArrayEquals(data, device.file.toByteArray());
        // After the 0x83 reply: wstatus 1 with the size id, then the closing frame.
        assertEquals(Arrays.asList("wstatus=0100f0"), seen);
        Frame closing = r.a_6(device.got.get(4));
        assertEquals(3, closing.type);
        assertEquals(6, closing.command);
        // Five writes in all: the size, three blocks and the closing frame.
        assertEquals(5, device.got.size());
    }

    @Test
    public void failedWriteIsRetriedThreeTimesThenFailureReplyReachesListeners() throws Exception {
        File file = File.createTempFile("fw_", ".img");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Four refusals mean the first try and all three retries fail.
        device.failures = 4;

        phone.uploadFile(file);
        idle();

        // No fifth attempt is made: after three retries the failure reply ends the upload.
        assertEquals(4, device.attempts);
        // The 0xC2 failure reply ends the upload with wstatus 0.
        assertEquals(Arrays.asList("wstatus=0000f0"), seen);

        // A failed read is dropped: ProtocolDevice has no read error handler.
        link.onReadError(phone.serviceUuid, phone.characteristicUuid);
        idle();
        // seen still holds only the upload's result.
        assertEquals(1, seen.size());
    }

    @Test
    public void frameRules() {
        String chr = phone.characteristicUuid;
        // An ack (the reply) clears the pending frame, so a later write error is not retried.
        device.silent = true;
        // silent keeps Device from acking, so only the reply fed in by hand clears the pending
        // frame.
        phone.requestInfo();
        phone.handlePayload(reply(0, 0x86, SERIAL), chr);
        phone.onWriteResult(chr, 257);
        // The later write error 257 did not cause a second write.
        assertEquals(1, device.attempts);
        idle();

        // A frame with a wrong checksum is not handled: its raw bytes go to the listeners.
        byte[] bad = reply(0, 0x84, V422);
        // Flipping the lowest bit changes the checksum field, so the frame no longer matches its
        // checksum.
        bad[0] ^= 1;
        phone.handlePayload(bad, chr);
        // A frame not from the device (5) to the phone (3) is dropped.
        phone.handlePayload(r.a(r.a(5, 4, 0, 0x84, V422)), chr);
        idle();
        // The serial result lists SERIAL's bytes in reverse order; the bad frame's value has no
        // keys, so its entry is empty; the misaddressed frame adds nothing.
        assertEquals(Arrays.asList("s422=0807060504030201", ""), seen);
    }

    @Test
    public void toDeviceTimeCountsSecondsFromTheBase() {
        // Whole seconds from BASE: 90 000 ms gives 90, while -999 ms gives 0 and -2000 ms gives
        // -2, so results truncate toward zero rather than rounding down.
        assertEquals(90, phone.toDeviceTime(BASE + 90_000));
        assertEquals(0, phone.toDeviceTime(BASE - 999));
        assertEquals(-2, phone.toDeviceTime(BASE - 2_000));
    }
}
