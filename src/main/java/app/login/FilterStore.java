/*
 * Process-wide access to the "ScanFilter" preferences. loadFilter rebuilds the remembered scan
 * filter from the keys FilterFragment writes.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;

public class FilterStore {
    public static FilterStore instance = null;
    public SharedPreferences prefs = null;

    public FilterStore() {
        super();
    }

    /**
     * Lazily creates the single instance; the context is used only on the first call.
     */
    public static FilterStore getInstance(Context context) {
        if (null == instance) {
            instance = new FilterStore();
            instance.prefs = context.getSharedPreferences("ScanFilter", Context.MODE_PRIVATE);
        }
        return instance;
    }

    public FilterSettings loadFilter() {
        FilterSettings filter = null;
        // Returns null unless rememberFilters is true. Missing keys fall back to an empty name, a
        // null service and -100.
        if (null != this.prefs && this.prefs.getBoolean("rememberFilters", false)) {
            String name = this.prefs.getString("nameFilter", "");
            String service = this.prefs.getString("serviceFilter", null);
            int rssi = this.prefs.getInt("rssiFilter", -100);

            FilterSettings stored = new FilterSettings();
            stored.name = name;
            stored.rssi = rssi;
            stored.serviceUuid = service;
            filter = stored;
        }
        return filter;
    }
}
