/*
 * Drives DfuTransferManager through a ClientListener on the main looper and records every result
 * value as "key=hex" in seen. The fallback ClientCallback only counts resets, so no request ever
 * reaches a device. Timeouts and retries fire only when the test advances the Robolectric main
 * looper with idle or idleFor. The first test instead takes the manager that the app's own
 * connection already uses and reads the BleScanner log to see which requests were sent. The other
 * two tests call the manager directly.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.ble.ByteStore;
import app.ble.GattValueSource;
import app.checkout.ClientCallback;
import app.checkout.ClientListener;
import app.login.BleScanner;
import app.login.ProvisionView;
import app.AppRun;
import app.protocol.PacketUtil;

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

/**
 * DfuTransferManager's service and characteristic UUIDs are blanked to "", which name no GATT
 * characteristic: BleConnection fails every request and ClientListener reports status 257 2 s later.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuTransferManagerTest {

    DfuTransferManager dfu;
    List<String> seen = new ArrayList<>();
    /**
     * Incremented by the fallback's reset, so the DFU-mode test can count reconnects.
     */
    int resets;

    @Before
    public void setUp() {
        dfu = new DfuTransferManager();
        ClientListener link = new ClientListener(dfu);
        // Posting to the main looper means queued callbacks run only when the test idles that
        // looper.
        link.handler = new Handler(Looper.getMainLooper());
        link.fallback = new ClientCallback() {
            public void reset() { resets++; }
            public String getProductId() { return "id"; }
            public boolean onReadError(String p, String c) { return false; }
            public boolean onWrite(String p, String c, byte[] b) { return false; }
            public boolean onPayload(String p, String c, byte[] b) { return false; }
        };
        listen();
    }

    void listen() {
        // Each result value is expected to be a ByteStore: a value of another type makes the cast
        // throw ClassCastException inside the listener.
        dfu.resultListeners.add(v -> {
            String key = v.getKeys().iterator().next();
            seen.add(key + "=" + PacketUtil.toHex(((ByteStore) v).getBytes(key)));
        });
    }

    void idle() {
        // Sixty seconds is far past the 2 s failure report and every retry delay these tests wait
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    /** What BleConnection logged after mark: "r" for a read, else the bytes of a write. */
    static List<String> requests(int mark) {
        List<String> out = new ArrayList<>();
        // Works on a copy of the entries, so log lines added while the loop runs do not disturb
        // the subList taken from mark.
        List<String> log = new ArrayList<>(BleScanner.instance.logger.entries);
        for (String e : log.subList(mark, log.size())) {
            if (e.contains("Read data from device")) out.add("r");
            else if (e.contains("with response <bytes = ")) out.add(e.replaceAll("(?s).*<bytes = (\\w*)>.*", "$1"));
        }
        return out;
    }

    // As the app joins it: the firmware check's DfuTransferManager on the connection to the stand-in.
    @Test
    public void commandsQueueOneAtATimeThroughTheConnectionAndFailAfterThreeRetries() throws Exception {
        ProvisionView home = ProtocolDeviceGattTest.connect();
        // Uses the manager the firmware check built rather than the one from setUp, so setUp's
        // listener is not attached to it.
        dfu = (DfuTransferManager) home.firmwareUpdater.transport;
        assertSame(dfu, home.device.clientListener.primary);
        // The check's own first step, the object-type read, comes back as a battery read error.
        assertEquals(Arrays.asList("r"), requests(0));
        AppRun.settle();
        // Two seconds let the first read's failure report arrive before listen is attached, so
        // seen starts empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        listen();
        // Only log entries after this mark count as this step's requests.
        int mark = BleScanner.instance.logger.entries.size();

        // Three commands are queued, but only the first is written at once; the others wait until
        // it finishes.
        dfu.requestVersion();
        dfu.requestInfo();
        dfu.onRawData(new byte[16]);
        AppRun.settle();
        assertEquals(Arrays.asList("21"), requests(mark));
        // Thirty seconds cover every failure and retry: each command is written four times (one
        // try plus three retries) before the next is sent, as the list below shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppRun.settle();
        // The device nonce request (6) for the CMAC answer never reaches the device.
        assertEquals(Arrays.asList("21", "21", "21", "21", "02", "02", "02", "02",
                "06", "06", "06", "06"), requests(mark));
        // derr carries the low byte of status 257.
        assertEquals(Arrays.asList("derr=01", "derr=01", "derr=01"), seen);

        File file = File.createTempFile("img", ".bin");
        Files.write(file.toPath(), new byte[50]);
        seen.clear();
        mark = BleScanner.instance.logger.entries.size();
        // uploadFile sets the state to 7 and the size to the file's 50 bytes before any write
        // completes.
        dfu.uploadFile(file);
        assertEquals(7, dfu.transferState);
        assertEquals(50, dfu.transferSize);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppRun.settle();
        // The object-type read fails and comes back on "" as a battery read error.
        assertEquals(Arrays.asList("r"), requests(mark));
        assertEquals(Arrays.asList("batlvl=ff"), seen);
        // A second uploadFile sends nothing new: the log after mark still holds only the one read.
        dfu.uploadFile(file);
        AppRun.settle();
        assertEquals(Arrays.asList("r"), requests(mark));
    }

    @Test
    public void statusForwarderEntersDfuModeAndReconnects() {
        List<String> statuses = new ArrayList<>();
        dfu.statusListener = (s, t) -> statuses.add(s + "/" + t);
        // The forwarder wraps dfu, and its onStatus result depends on transferState.
        StatusForwarder forwarder = new StatusForwarder(dfu);

        // With state 4, status 8 switches to state 11 and DFU mode, and the reset reaches the
        // fallback only after idling; statusListener gets nothing.
        dfu.transferState = 4;
        forwarder.onStatus(8, 0);
        assertEquals(11, dfu.transferState);
        assertTrue(dfu.dfuMode);
        idle();
        assertEquals(1, resets);
        assertEquals(0, statuses.size());

        // With state 0, the same status is passed on as "8/0", DFU mode is cleared and a wpercent
        // result of ff reaches the listeners.
        dfu.transferState = 0;
        forwarder.onStatus(8, 0);
        idle();
        assertEquals(false, dfu.dfuMode);
        assertEquals(Arrays.asList("8/0"), statuses);
        assertEquals(Arrays.asList("wpercent=ff"), seen);
    }

    @Test
    public void getReaderParsesOpcodeRepliesIntoDeviceInfo() {
        // putData stores the reply and getReader parses it; the opcode comes from the second byte,
        // 0x21 here, with the version string asserted below.
        dfu.putData(new byte[] {0x60, 0x21, 0x01, 0x13, 0x4A, 0x0F, 0}, "");
        GattValueSource version = dfu.getReader("");
        assertEquals("1.2.3", version.getString("v422"));
        assertEquals(0x21, version.getInt("opcode"));

        dfu.putData(new byte[] {0x60, 0x23, 0x02}, "");
        assertEquals("1000.0.0", dfu.getReader("").getString("sd422"));

        // Only the first and last nonce bytes are set, so the assertions also check the byte
        // order.
        byte[] nonce = new byte[16];
        nonce[0] = (byte) 0xA5;
        nonce[15] = 0x0F;
        // A reply with opcode 0x06 at index 1 carries the 16-byte nonce from offset 3 onward.
        byte[] reply = new byte[19];
        reply[1] = 0x06;
        reply[2] = 0x01;
        System.arraycopy(nonce, 0, reply, 3, 16);
        dfu.putData(reply, "");
        GattValueSource info = dfu.getReader("");
        assertTrue(info.getKeys().contains("devnonce"));
        assertArrayEquals(nonce, info.getBytes("devnonce"));
        // The same bytes read with getString come back as upper-case hex.
        assertEquals("A500000000000000000000000000000F", info.getString("devnonce"));
    }
}
