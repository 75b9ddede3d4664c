/*
 * Stand-in for c.u.b_2, the shrunk androidx.room.EntityDeletionOrUpdateAdapter.
 */
package c.u;

public abstract class b_2<T> extends h_2 {

    public b_2(e_2 database) {
        super(database);
    }

    /** bind */
    public abstract void a(c.w.a.f_2 statement, T entity);

    /** handle: returns the number of rows changed */
    public int a(T entity) {
        c.w.a.f_2 statement = a();
        try {
            a(statement, entity);
            return ((c.w.a.g.e_2) statement).b();
        } finally {
            a(statement);
        }
    }
}
