/*
 * Stand-in for c.w.a.g.e_2, the shrunk androidx.sqlite.db.framework.FrameworkSQLiteStatement: the
 * SupportSQLiteStatement over a real android.database.sqlite.SQLiteStatement.
 */
package c.w.a.g;

import android.database.sqlite.SQLiteStatement;

public class e_2 implements c.w.a.f_2 {
    public SQLiteStatement statement;

    public e_2(SQLiteStatement statement) {
        this.statement = statement;
    }

    @Override
    public void a(int index) {
        statement.bindNull(index);
    }

    @Override
    public void a(int index, long value) {
        statement.bindLong(index, value);
    }

    @Override
    public void a(int index, String value) {
        statement.bindString(index, value);
    }

    @Override
    public void a(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    /** executeInsert */
    public long a() {
        return statement.executeInsert();
    }

    /** executeUpdateDelete */
    public int b() {
        return statement.executeUpdateDelete();
    }
}
