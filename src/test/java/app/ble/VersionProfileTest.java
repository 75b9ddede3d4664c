/*
 * Checks how VersionProfile turns raw device values into strings and ints, and how ByteStore and
 * DeviceInfoProfile read their values. The expected strings pin the byte order: versions are read
 * as little-endian 16-bit words printed highest part first, and the serial and cmac print last
 * byte first.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class VersionProfileTest {

    @Test
    public void parsesVersionsAndSerialFromLoadedValues() {
        HashMap<String, byte[]> values = new HashMap<>();
        // These bytes are seven little-endian 16-bit words: 0x017E=382 for sd422, then 1,2,3 for
        // bl422 and 4,5,6 for v422.
        values.put("v422", new byte[] {0x7E, 0x01, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0});
        values.put("s422", new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        VersionProfile profile = new VersionProfile();
        profile.loadValues(values);

        assertEquals("6.5.4", profile.getString("v422"));
        assertEquals("3.2.1", profile.getString("bl422"));
        assertEquals("382", profile.getString("sd422"));
        assertEquals("0807060504030201", profile.getString("s422"));
        // getInt on the 8-byte serial gives -1.
        assertEquals(-1, profile.getInt("s422"));
    }
    @Test
    public void versionPartsOf128AndMoreReadUnsigned() {
        HashMap<String, byte[]> values = new HashMap<>();
        // The words are 0x00C8=200, 0x0190=400, 0, 0, 12, 130, 3; a byte of 130 must read as
        // unsigned, not as -126.
        values.put("v422", new byte[] {(byte) 0xC8, 0, (byte) 0x90, 1, 0, 0, 0, 0, 12, 0, (byte) 130, 0, 3, 0});
        VersionProfile profile = new VersionProfile();
        profile.loadValues(values);

        assertEquals("3.130.12", profile.getString("v422"));
        assertEquals("0.0.400", profile.getString("bl422"));
        assertEquals("200", profile.getString("sd422"));
    }

    @Test
    public void printsCmacLastByteFirstAndTakesLoadedKeysOutOfTheCallersMap() {
        HashMap<String, byte[]> values = new HashMap<>();
        values.put("cmac", new byte[] {(byte) 0xAB, 0x01});
        VersionProfile profile = new VersionProfile();
        // Before any load, a version prints as dashes.
        assertEquals("-.-.-", profile.getString("v422"));
        profile.loadValues(values);

        assertEquals("01AB", profile.getString("cmac"));
        assertEquals("---", profile.getString("s422"));
        // loadValues removes the keys it takes, leaving the caller's map empty.
        assertTrue(values.isEmpty());
        assertEquals(2, profile.getBytes("cmac").length);
    }

    @Test
    public void byteStoreReadsTheFirstByte() {
        ByteStore store = new ByteStore("k");
        store.dataMap = new HashMap<>();
        // Only the first byte is read: 0xFE gives 254 through getInt but signed -2 through getLong
        // and getString.
        store.dataMap.put("k", new byte[] {(byte) 0xFE, 0x01});
        assertEquals(254, store.getInt("k"));
        assertEquals(-2, store.getLong("k"));
        assertEquals("-2", store.getString("k"));
        // A key not present reads as 0.
        assertEquals(0, store.getInt("x"));
    }

    @Test
    public void deviceInfoProfilePrintsSerialAndCmacLastByteFirst() {
        DeviceInfoProfile info = new DeviceInfoProfile();
        info.serialNumber = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
        info.cmacBytes = new byte[] {(byte) 0xAB, 0x01};
        // The version is packed as major*1000000 + minor*1000 + patch, so 1002003 prints as 1.2.3.
        info.v422Version = 1002003;
        assertEquals("0807060504030201", info.getString("s422"));
        assertEquals("01AB", info.getString("cmac"));
        assertEquals("1.2.3", info.getString("v422"));
        // prodId was never set and reads as -1.
        assertEquals(-1, info.getInt("prodId"));
    }
}
