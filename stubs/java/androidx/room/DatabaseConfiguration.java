/*
 * Stand-in for androidx.room.DatabaseConfiguration: open-helper factory, context, database name
 * and requireMigration.
 */
package androidx.room;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Holds only four of the settings Room's class carries, with no migrations or callbacks.
 */
public class DatabaseConfiguration {
    public final SupportSQLiteOpenHelper.Factory sqliteOpenHelperFactory;
    public final Context context;
    public final String name;
    public final boolean requireMigration;

    public DatabaseConfiguration(SupportSQLiteOpenHelper.Factory sqliteOpenHelperFactory, Context context, String name,
            boolean requireMigration) {
        this.sqliteOpenHelperFactory = sqliteOpenHelperFactory;
        this.context = context;
        this.name = name;
        this.requireMigration = requireMigration;
    }
}
