/*
 * Stand-in for the shrunk helper class d.b.a.a.c.l.r that the code calls: one final class of
 * static helpers, written from its callers. Its sections serve different parts of the app.
 */
package d.b.a.a.c.l;

public final class r {

    private r() {
    }

    // ---- JOSE / 3-D Secure crypto helpers (com.stripe.android.stripe3ds2.a.k, l, m) ----


    // ---- end of crypto helpers ----


    // ---- frame helpers (app.device.ProtocolDevice) ----


    // ---- end of frame helpers ----


    // ---- alert helper (StoreFragment) ----


    // ---- end of alert helper ----


    // ---- network check (DeviceProvisioner) ----

    /** True when the active network is connected (DeviceProvisioner then reads the battery). */
    public static boolean a(android.content.Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- end of network check ----
}
