/*
 * Stand-in for c.w.a.g.a_2, the shrunk androidx.sqlite.db.framework.FrameworkSQLiteDatabase: the
 * SupportSQLiteDatabase over a real android.database.sqlite.SQLiteDatabase (field a).
 */
package c.w.a.g;

import android.database.sqlite.SQLiteDatabase;

public class a_2 implements c.w.a.b_2 {
    public SQLiteDatabase a;

    public a_2(SQLiteDatabase a) {
        this.a = a;
    }
}
