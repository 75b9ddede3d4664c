/*
 * Stand-in for androidx.sqlite.db.framework.FrameworkSQLiteStatement: the SupportSQLiteStatement
 * over a real android.database.sqlite.SQLiteStatement (mDelegate).
 */
package androidx.sqlite.db.framework;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Only binds and two executes exist; the androidx class also has execute, simpleQueryForLong and
 * close.
 */
public class FrameworkSQLiteStatement implements SupportSQLiteStatement {
    public SQLiteStatement mDelegate;

    public FrameworkSQLiteStatement(SQLiteStatement delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public void bindNull(int index) {
        mDelegate.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        mDelegate.bindLong(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        mDelegate.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        mDelegate.bindBlob(index, value);
    }

    @Override
    public long executeInsert() {
        return mDelegate.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return mDelegate.executeUpdateDelete();
    }
}
