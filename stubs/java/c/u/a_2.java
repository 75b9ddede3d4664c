/*
 * Stand-in for c.u.a_2, the shrunk androidx.room.DatabaseConfiguration: open-helper factory (a),
 * context (b), database name (c) and requireMigration (d).
 */
package c.u;

import android.content.Context;

public class a_2 {
    public c.w.a.g.c_2 a;
    public Context b;
    public String c;
    public boolean d;

    public a_2(c.w.a.g.c_2 a, Context b, String c, boolean d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
