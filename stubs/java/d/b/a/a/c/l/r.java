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

    /** A simple alert with a title, a message and an OK button. */
    public static void a(int titleRes, int messageRes, android.content.Context context) {
        new android.app.AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ---- end of alert helper ----


    // ---- network check (DeviceProvisioner) ----


    // ---- end of network check ----
}
