/*
 * Typed lookups by key that a profile implements to expose its values.
 */
package app.ble;

import java.util.Set;

public interface GattValueSource {
    int getInt(String key);
    long getLong(String key);
    String getString(String key);
    Set<String> getKeys();
    byte[] getBytes(String key);
}
