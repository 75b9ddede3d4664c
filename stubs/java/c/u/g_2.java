/*
 * Stand-in for c.u.g_2, the shrunk androidx.room.RoomSQLiteQuery: SQL plus its bound arguments.
 */
package c.u;

import android.database.sqlite.SQLiteProgram;

public class g_2 {
    public final String sql;
    private final Object[] args;

    private g_2(String sql, int argCount) {
        this.sql = sql;
        this.args = new Object[argCount];
    }

    /** acquire */
    public static g_2 a(String sql, int argCount) {
        return new g_2(sql, argCount);
    }

    /** bindNull */
    public void a(int index) {
        args[index - 1] = null;
    }

    /** bindString */
    public void a(int index, String value) {
        args[index - 1] = value;
    }

    /** bindLong */
    public void a(int index, long value) {
        args[index - 1] = value;
    }

    /** release: nothing is pooled */
    public void b() {
    }

    void bind(SQLiteProgram program) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                program.bindNull(i + 1);
            } else if (args[i] instanceof Long) {
                program.bindLong(i + 1, (Long) args[i]);
            } else {
                program.bindString(i + 1, (String) args[i]);
            }
        }
    }
}
