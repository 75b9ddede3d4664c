/*
 * Decodes raw characteristic bytes into readable strings. loadValues takes a map of byte arrays,
 * copies recognised entries into the s422Bytes, v422Bytes and cmacBytes fields, and rebuilds the
 * key set; getString then formats from those fields. Keys are matched by prefix, and a v422 entry
 * yields three readable keys, v422, bl422 and sd422, each decoded from a different slice of the
 * same array. Before loadValues runs, getString returns placeholders such as "-.-.-" and getBytes
 * returns null. Unlike DeviceInfoProfile, unknown keys give 0 from getInt and null from getString.
 */
package app.ble;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Parses values for a GATT Server Profile
 */
public class VersionProfile implements GattValueSource {

    public HashSet<String> keys = null;
    public HashMap<String, byte[]> values = null;
    public byte[] s422Bytes = null;
    public byte[] v422Bytes = null;
    public byte[] cmacBytes = null;

    @Override
    public int getInt(String key) {
        if ("s422".equals(key)) {
            // s422 and cmac have only string forms, so they report -1; every other key reports 0.
            return -1;
        } else if ("cmac".equals(key)) {
            return -1;
        }
        return 0;
    }

    @Override
    public long getLong(String key) {
        // No key has a long form, so this only widens getInt.
        return getInt(key);
    }

    @Override
    public String getString(String key) {
        if ("v422".equals(key)) {
            if (v422Bytes == null) {
                return "-.-.-";
            } else {
                // Each part is an unsigned little-endian 16-bit value: major from bytes 12-13,
                // minor from 10-11 and patch from 8-9. Bytes 12=0x02 and 13=0x00 give major 2.
                // loadValues copies an array here only when it has at least 14 bytes.
                return String.format(Locale.getDefault(), "%d.%d.%d",
                        ((v422Bytes[12] & 0xFF) | ((v422Bytes[13] & 0xFF) << 8)),
                        ((v422Bytes[10] & 0xFF) | ((v422Bytes[11] & 0xFF) << 8)),
                        ((v422Bytes[8] & 0xFF) | ((v422Bytes[9] & 0xFF) << 8)));
            }
        } else if ("bl422".equals(key)) {
            if (v422Bytes == null) {
                return "-.-.-";
            } else {
                // Same layout as v422, one slice lower: major from bytes 6-7, minor from 4-5 and
                // patch from 2-3.
                return String.format(Locale.getDefault(), "%d.%d.%d",
                        ((v422Bytes[6] & 0xFF) | ((v422Bytes[7] & 0xFF) << 8)),
                        ((v422Bytes[4] & 0xFF) | ((v422Bytes[5] & 0xFF) << 8)),
                        ((v422Bytes[2] & 0xFF) | ((v422Bytes[3] & 0xFF) << 8)));
            }
        } else if ("sd422".equals(key)) {
            if (v422Bytes == null) {
                return "";
            } else {
                // Bytes 0-1 form one unsigned little-endian number, so 0x10, 0x01 reads 272.
                return String.format(Locale.getDefault(), "%d",
                        ((v422Bytes[0] & 0xFF) | ((v422Bytes[1] & 0xFF) << 8)) & 0xFFFF);
            }
        } else if ("s422".equals(key)) {
            // Convert from byte[] to hex string
            if (s422Bytes == null) {
                return "---";
            } else {
                // loadValues stores s422Bytes only when the value has at least 8 bytes; they print
                // reversed, index 7 first.
                return String.format(Locale.getDefault(), "%02X%02X%02X%02X%02X%02X%02X%02X",
                        s422Bytes[7], s422Bytes[6], s422Bytes[5], s422Bytes[4],
                        s422Bytes[3], s422Bytes[2], s422Bytes[1], s422Bytes[0]);
            }
        } else if ("cmac".equals(key)) {
            // Convert from byte[] to hex string
            if (cmacBytes == null) {
                return "";
            }
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            char[] hexChars = new char[cmacBytes.length * 2];
            // The last byte becomes the first two hex digits, as in DeviceInfoProfile.
            for ( int j = 0; j < cmacBytes.length; j++ ) {
                int v = cmacBytes[cmacBytes.length - j - 1] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }
        // Unknown keys return null rather than a placeholder.
        return null;
    }

    @Override
    public Set<String> getKeys() {
        if (keys == null) {
            keys = new HashSet<String>();
        }
        return new HashSet<String>(keys);
    }

    public void loadValues(HashMap<String, byte[]> values) {
        if (this.values == null) {
            this.values = new HashMap<String, byte[]>();
        }
        // Clearing first makes the map hold only the latest call's entries.
        this.values.clear();
        this.values.putAll(values);
        // getKeys creates the empty set as a side effect, which keys.clear() below needs.
        if (keys == null) {
            getKeys();
        }
        keys.clear();
        for (String key : this.values.keySet()) {
            byte[] value = this.values.get(key);
            // Prefix matching maps any key starting with cmac, such as cmac1, onto the single cmac
            // key; an empty value is not copied.
            if (key.startsWith("cmac")) {
                keys.add("cmac");
                if (value.length > 0) {
                    cmacBytes = new byte[value.length];
                    System.arraycopy(value, 0, cmacBytes, 0, value.length);
                }
                values.remove("cmac");
            } else if (key.startsWith("v422")) {
                keys.add("v422");
                keys.add("bl422");
                keys.add("sd422");
                // A value shorter than 14 bytes cannot hold all three version slices, so it is not
                // copied.
                if (value.length >= 14) {
                    // The value is copied, not referenced, so later changes to the caller's array
                    // do not reach the decoded fields.
                    v422Bytes = new byte[value.length];
                    System.arraycopy(value, 0, v422Bytes, 0, value.length);
                }
                values.remove("v422");
            } else if (key.startsWith("s422")) {
                keys.add("s422");
                // Eight bytes are needed for the s422 hex string.
                if (value.length >= 8) {
                    s422Bytes = new byte[value.length];
                    System.arraycopy(value, 0, s422Bytes, 0, value.length);
                }
                values.remove("s422");
            }
        }
    }

    @Override
    public byte[] getBytes(String key) {
        if (values == null) {
            return null;
        }
        // Entries that matched no prefix stay reachable here as raw bytes.
        return values.get(key);
    }
}
