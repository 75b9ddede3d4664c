/*
 * Holds device readings in public fields and answers typed lookups by string key through the
 * GattValueSource methods. One key can be read several ways: getInt and getLong return raw
 * numbers, while getString formats them as hex strings for byte arrays and dotted triples for
 * packed versions. getLong and getString fall back to getInt for keys they do not handle, and
 * getInt returns -1 for any key it does not know, so unknown keys read as -1 or "-1". Callers set
 * the fields directly before reading, and nothing here changes them except the lazy creation of
 * keys.
 */
package app.ble;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Supplies values for a GATT Server Profile
 */
public class DeviceInfoProfile implements GattValueSource {

    /**
     * Names reported by getKeys; stays null until getKeys first runs.
     */
    public HashSet<String> keys = null;
    public HashMap<String, byte[]> dataMap = null;
    /**
     * Widened to int by getInt("opstatus"), so the default 0x04 reads as 4.
     */
    public byte statusCode = 0x04;
    /**
     * As a signed byte 0x80 is -128, so getInt("opcode") returns -128 unless the field is
     * reassigned.
     */
    public byte opCode = (byte)0x80;
    public int prodId = -1;
    public byte[] serialNumber = null;
    public byte[] cmacBytes = null;
    /**
     * This and the three 422 version fields hold major*1000000 + minor*1000 + patch, which
     * getString unpacks, so 2003004 reads "2.3.4".
     */
    public long vsdkVersion = 0;
    public long afStatus = 0;
    public long drtcValue = 0;
    public byte[] devNonce = null;
    public byte[] provisionCmac = null;
    public long v422Version = 0;
    public long bl422Version = 0;
    public long sd422Version = 0;

    @Override
    public int getInt(String key) {
        if ("opstatus".equals(key)) {
            return statusCode;
        } else if ("opcode".equals(key)) {
            return opCode;
        } else if ("s422".equals(key)) {
            // s422 and cmac are byte arrays with no numeric form, so they report -1, like an
            // unknown key.
            return -1;
        } else if ("cmac".equals(key)) {
            return -1;
        } else if ("vsdk".equals(key)) {
            // Casting to int keeps only the low 32 bits, so a long beyond int range comes back
            // changed; getLong returns the full value.
            return (int)vsdkVersion;
        } else if ("v422".equals(key)) {
            return (int)v422Version;
        } else if ("bl422".equals(key)) {
            return (int)bl422Version;
        } else if ("sd422".equals(key)) {
            return (int)sd422Version;
        } else if ("afstatus".equals(key)) {
            return (int)afStatus;
        } else if ("drtc".equals(key)) {
            return (int)drtcValue;
        } else if ("prodId".equals(key)) {
            return prodId;
        }
        return -1;
    }

    @Override
    public long getLong(String key) {
        if ("drtc".equals(key)) {
            return drtcValue;
        } else if ("afstatus".equals(key)) {
            return afStatus;
        } else if ("vsdk".equals(key)) {
            return vsdkVersion;
        } else if ("v422".equals(key)) {
            return v422Version;
        } else if ("bl422".equals(key)) {
            return bl422Version;
        } else if ("sd422".equals(key)) {
            return sd422Version;
        } else {
            // Keys without a long field, such as opstatus, opcode and prodId, are widened from
            // getInt, and unknown keys give -1.
            return getInt(key);
        }
    }

    @Override
    public String getString(String key) {
        if ("s422".equals(key)) {
            if (serialNumber == null) {
                return "---";
            } else {
                // Prints the first eight bytes in reverse order, index 7 first. Formatter treats a
                // negative byte as unsigned, so 0xAB prints "AB".
                return String.format(Locale.getDefault(), "%02X%02X%02X%02X%02X%02X%02X%02X",
                        serialNumber[7], serialNumber[6], serialNumber[5], serialNumber[4],
                        serialNumber[3], serialNumber[2], serialNumber[1], serialNumber[0]);
            }
        } else if ("cmac".equals(key)) {
            // Convert from byte[] to hex string
            if (cmacBytes == null) {
                return "";
            }
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            char[] hexChars = new char[cmacBytes.length * 2];
            // Walks the array from its last byte to its first, writing the high nibble then the
            // low one, so {0x01, 0xAB} becomes "AB01".
            for ( int j = 0; j < cmacBytes.length; j++ ) {
                int v = cmacBytes[cmacBytes.length - j - 1] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        } else if ("v422".equals(key)) {
            // 1002003 / 1000000 = 1, 1002003 / 1000 % 1000 = 2 and 1002003 % 1000 = 3, giving
            // "1.2.3".
            return String.format(Locale.getDefault(), "%d.%d.%d",
                    v422Version / 1000000,
                    (v422Version / 1000) % 1000,
                    v422Version % 1000);
        } else if ("bl422".equals(key)) {
            return String.format(Locale.getDefault(), "%d.%d.%d",
                    bl422Version / 1000000,
                    (bl422Version / 1000) % 1000,
                    bl422Version % 1000);
        } else if ("sd422".equals(key)) {
            return String.format(Locale.getDefault(), "%d.%d.%d",
                    sd422Version / 1000000,
                    (sd422Version / 1000) % 1000,
                    sd422Version % 1000);
        } else if ("vsdk".equals(key)) {
            return String.format(Locale.getDefault(), "%d.%d.%d",
                    vsdkVersion / 1000000,
                    (vsdkVersion / 1000) % 1000,
                    vsdkVersion % 1000);
        } else if ("afstatus".equals(key)) {
            return String.valueOf(afStatus);
        } else if ("devnonce".equals(key)) {
            // Unlike s422 and cmac, the sixteen bytes of devnonce and prvcmac print in stored
            // order, index 0 first.
            return String.format(Locale.getDefault(), "%02X%02X%02X%02X%02X%02X%02X%02X" +
                            "%02X%02X%02X%02X%02X%02X%02X%02X",
                    devNonce[0], devNonce[1], devNonce[2], devNonce[3],
                    devNonce[4], devNonce[5], devNonce[6], devNonce[7],
                    devNonce[8], devNonce[9], devNonce[10], devNonce[11],
                    devNonce[12], devNonce[13], devNonce[14], devNonce[15]);
        } else if ("prvcmac".equals(key)) {
            return String.format(Locale.getDefault(), "%02X%02X%02X%02X%02X%02X%02X%02X" +
                            "%02X%02X%02X%02X%02X%02X%02X%02X",
                    provisionCmac[0], provisionCmac[1], provisionCmac[2], provisionCmac[3],
                    provisionCmac[4], provisionCmac[5], provisionCmac[6], provisionCmac[7],
                    provisionCmac[8], provisionCmac[9], provisionCmac[10], provisionCmac[11],
                    provisionCmac[12], provisionCmac[13], provisionCmac[14], provisionCmac[15]);
        } else if ("opchar".equals(key)) {
            // Returns a fixed UUID string that depends on no field.
            return "4ee50b51-5564-48ad-b41b-e4d5836b7628";
        }
        // Every other key, including opstatus, opcode and prodId, is rendered from getInt, so an
        // unknown key yields "-1".
        return String.valueOf(getInt(key));
    }

    @Override
    public Set<String> getKeys() {
        if (keys == null) {
            keys = new HashSet<String>();
        }
        // Returns a copy, so callers cannot add or remove names in the stored set.
        return new HashSet<String>(keys);
    }

    @Override
    public byte[] getBytes(String key) {
        if (dataMap == null) {
            return null;
        }
        // devnonce is reached only when dataMap is set, because the null check comes first.
        if ("devnonce".equals(key)) {
            return devNonce;
        }
        // A key absent from dataMap returns null, the same as when dataMap is unset.
        return dataMap.get(key);
    }
}
