/*
 * Same value source as ObjectActionProfile except for the constant UUID string returned for
 * "opchar". getInt answers "opstatus" and "opcode" from the public byte fields, getBytes reads the
 * caller-filled dataMap, and every other key gives 0 or null.
 */
package app.ble;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Supplies values for a GATT Server Profile
 */
public class ObjectListProfile implements GattValueSource {

    /**
     * Both fields stay null until assigned; getKeys creates an empty set on first use, and
     * getBytes returns null for every key while dataMap is null.
     */
    public HashSet<String> keys = null;
    public HashMap<String, byte[]> dataMap = null;
    /**
     * These are returned for "opstatus" and "opcode". getLong only widens getInt.
     */
    public byte statusCode = 0x04;
    public byte opCode = (byte)0x80;

    @Override
    public int getInt(String key) {
        if ("opstatus".equals(key)) {
            // Byte widening keeps the sign, so opCode 0x80 reads as -128.
            return statusCode;
        } else if ("opcode".equals(key)) {
            return opCode;
        }
        // Any other key, null included, reads as 0, "opchar" among them.
        return 0;
    }

    @Override
    public long getLong(String key) {
        return getInt(key);
    }

    @Override
    public String getString(String key) {
        // equals is called on the literal, so a null key returns null instead of throwing.
        if ("opchar".equals(key)) {
            return "00002ac6-0000-1000-8000-00805f9b34fb";
        }
        return null;
    }

    @Override
    public Set<String> getKeys() {
        if (keys == null) {
            keys = new HashSet<String>();
        }
        // Returns a copy, so callers cannot change keys through it.
        return new HashSet<String>(keys);
    }

    @Override
    public byte[] getBytes(String key) {
        if (dataMap == null) {
            return null;
        }
        return dataMap.get(key);
    }
}
