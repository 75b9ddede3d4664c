/*
 * Stand-in for c.u.h_2, the shrunk androidx.room.SharedSQLiteStatement: one compiled statement
 * reused while free, a fresh one while it is in use.
 */
package c.u;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class h_2 {
    private final e_2 database;
    private final AtomicBoolean inUse = new AtomicBoolean(false);
    private volatile c.w.a.f_2 shared;

    public h_2(e_2 database) {
        this.database = database;
    }

    /** createQuery */
    public abstract String c();

    private c.w.a.f_2 compile() {
        return new c.w.a.g.e_2(database.sqlite().compileStatement(c()));
    }

    /** acquire */
    public c.w.a.f_2 a() {
        if (inUse.compareAndSet(false, true)) {
            if (shared == null) {
                shared = compile();
            }
            return shared;
        }
        return compile();
    }

    /** release */
    public void a(c.w.a.f_2 statement) {
        if (statement == shared) {
            inUse.set(false);
        }
    }
}
