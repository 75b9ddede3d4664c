/* Stand-in for Play services' ApiException (d.b.a.a.c.k.b); a = its status. */
package d.b.a.a.c.k;

import com.google.android.gms.common.api.Status;

public class b_2 extends Exception {
    public final Status a;

    public b_2(Status status) {
        super(String.valueOf(status.b));
        a = status;
    }
}
