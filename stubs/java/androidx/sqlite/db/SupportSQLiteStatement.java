/*
 * Stand-in for androidx.sqlite.db.SupportSQLiteStatement (the binds of its SupportSQLiteProgram
 * included); FrameworkSQLiteStatement implements it over android.database.sqlite.SQLiteStatement.
 */
package androidx.sqlite.db;

/**
 * Lacks execute, bindDouble, clearBindings and close of the real interface.
 */
public interface SupportSQLiteStatement {
    void bindNull(int index);

    void bindLong(int index, long value);

    void bindString(int index, String value);

    void bindBlob(int index, byte[] value);

    long executeInsert();

    int executeUpdateDelete();
}
