/*
 * Callback that receives a value source when a profile has values.
 */
package app.ble;

public interface ValueListener {
    void onValues(GattValueSource profile);
}
