/*
 * Stand-in for c.w.a.f_2, the shrunk androidx.sqlite.db.SupportSQLiteStatement interface (binds);
 * c.w.a.g.e_2 implements it over android.database.sqlite.SQLiteStatement.
 */
package c.w.a;

public interface f_2 {
    /** bindNull */
    void a(int index);

    /** bindLong */
    void a(int index, long value);

    /** bindString */
    void a(int index, String value);

    /** bindBlob */
    void a(int index, byte[] value);
}
