package app.ble;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Container for byte arrays, saved by key using a HashMap.  Also includes GattValueSource interface
 * to read byte values.
 */
@SuppressWarnings({"WeakerAccess"})
public class ByteStore implements GattValueSource
{
    // The constructor fills keys with its one key, but dataMap stays null until the caller assigns
    // it, and every getter treats a null dataMap as no data.
    public HashSet<String> keys = null;
    public HashMap<String, byte[]> dataMap = null;


    /**
     * ByteStore constructor.
     * @param key key value
     */
    public ByteStore(String key)
    {
        keys = new HashSet<>();
        keys.add(key);
    }


    /**
     * Gets the value for the key as an int.
     * @param key the key to get
     * @return the value for the key as an int.
     */
    @Override
    public int getInt(String key)
    {
        if (dataMap == null || !dataMap.containsKey(key))
        {
            return 0;
        }
        byte[] bytes = dataMap.get(key);
        // Only the first byte is read, unsigned: stored bytes {0xFE, 0x01} give 254. An empty
        // stored array throws ArrayIndexOutOfBoundsException.
        return 0xFF & bytes[0];
    }


    /**
     * Gets the value for the key as an long.
     * @param key the key to get
     * @return the value for the key as an long.
     */
    @Override
    public long getLong(String key)
    {
        if (dataMap == null || !dataMap.containsKey(key))
        {
            return 0;
        }
        byte[] bytes = dataMap.get(key);
        // Unlike getInt, the first byte is sign-extended here: 0xFE gives -2.
        return bytes[0];
    }


    /**
     * Gets the value for the key as a String.
     * @param key the key to get
     * @return the value for the key as a String.
     */
    @Override
    public String getString(String key)
    {
        if (dataMap == null || !dataMap.containsKey(key))
        {
            return null;
        }
        byte[] bytes = dataMap.get(key);
        // Decimal text of the signed first byte, so 0xFE gives "-2".
        return String.valueOf(bytes[0]);
    }


    /**
     * Gets all current keys in the store.
     * @return all stored keys.
     */
    @Override
    public Set<String> getKeys()
    {
        if (keys == null)
        {
            keys = new HashSet<>();
        }
        // Hands out a copy, so callers cannot change the stored key set.
        return new HashSet<>(keys);
    }


    /**
     * Get the value for the key as a byte array.
     * @param key the key to get
     * @return the value for the key as an byte array.
     */
    @Override
    public byte[] getBytes(String key)
    {
        if (dataMap == null)
        {
            return null;
        }
        return dataMap.get(key);
    }
}
