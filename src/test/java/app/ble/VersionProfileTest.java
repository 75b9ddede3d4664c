package app.ble;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class VersionProfileTest {

    @Test
    public void parsesVersionsAndSerialFromLoadedValues() {
        HashMap<String, byte[]> values = new HashMap<>();
        values.put("v422", new byte[] {0x7E, 0x01, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0});
        values.put("s422", new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        VersionProfile profile = new VersionProfile();
        profile.loadValues(values);

        assertEquals("6.5.4", profile.getString("v422"));
        assertEquals("3.2.1", profile.getString("bl422"));
        assertEquals("382", profile.getString("sd422"));
        assertEquals("0807060504030201", profile.getString("s422"));
        assertEquals(-1, profile.getInt("s422"));
    }
}
