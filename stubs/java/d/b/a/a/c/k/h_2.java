/* Stand-in for Play services' ResolvableApiException (d.b.a.a.c.k.h). */
package d.b.a.a.c.k;

import com.google.android.gms.common.api.Status;

public class h_2 extends b_2 {
    public h_2(Status status) {
        super(status);
    }
}
