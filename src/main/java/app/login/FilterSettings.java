/*
 * Mutable scan filter values; defaults are an empty name, one service UUID and -100.
 */
package app.login;

public final class FilterSettings {
    public String name = "";
    public String serviceUuid = "EF680100-9B35-4933-9B10-52FFA9740042";
    public int rssi = -100;
}
