/*
 * Stand-in for c.w.a.b_2, the shrunk androidx.sqlite.db.SupportSQLiteDatabase interface. The app
 * calls none of its members; c.w.a.g.a_2 implements it over android.database.sqlite.
 */
package c.w.a;

public interface b_2 {
}
