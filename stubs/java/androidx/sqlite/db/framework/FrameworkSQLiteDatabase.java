/*
 * Stand-in for androidx.sqlite.db.framework.FrameworkSQLiteDatabase: the SupportSQLiteDatabase over
 * a real android.database.sqlite.SQLiteDatabase (mDelegate).
 */
package androidx.sqlite.db.framework;

import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Implements no database operations; the androidx class forwards them all to mDelegate.
 */
public class FrameworkSQLiteDatabase implements SupportSQLiteDatabase {
    public SQLiteDatabase mDelegate;

    public FrameworkSQLiteDatabase(SQLiteDatabase delegate) {
        this.mDelegate = delegate;
    }
}
