/*
 * Stand-in for c.u.c_2, the shrunk androidx.room.EntityInsertionAdapter.
 */
package c.u;

public abstract class c_2<T> extends h_2 {

    public c_2(e_2 database) {
        super(database);
    }

    /** bind */
    public abstract void a(c.w.a.f_2 statement, T entity);

    /** insertAndReturnId */
    public long a(T entity) {
        c.w.a.f_2 statement = a();
        try {
            a(statement, entity);
            return ((c.w.a.g.e_2) statement).a();
        } finally {
            a(statement);
        }
    }
}
