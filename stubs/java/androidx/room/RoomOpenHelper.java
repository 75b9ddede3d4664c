/*
 * Stand-in for androidx.room.RoomOpenHelper: creates the tables, recreates them on a version change
 * (no migrations), checks the identity hash and turns foreign keys on at open.
 */
package androidx.room;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

public class RoomOpenHelper extends SupportSQLiteOpenHelper.Callback {
    private final DatabaseConfiguration configuration;
    private final Delegate delegate;
    private final String identityHash;
    private final String legacyHash;

    public RoomOpenHelper(DatabaseConfiguration configuration, Delegate delegate, String identityHash, String legacyHash) {
        super(delegate.version);
        this.configuration = configuration;
        this.delegate = delegate;
        this.identityHash = identityHash;
        this.legacyHash = legacyHash;
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        delegate.createAllTables(db);
    }

    @Override
    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
        // No Migration objects are looked up and validateMigration is never called, so any version
        // change throws when requireMigration is set, where Room would first try registered
        // migrations.
        if (configuration.requireMigration) {
            throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion + " was required but not found.");
        }
        delegate.dropAllTables(db);
        delegate.createAllTables(db);
    }

    @Override
    public void onOpen(SupportSQLiteDatabase db) {
        SQLiteDatabase database = ((FrameworkSQLiteDatabase) db).mDelegate;
        database.setForeignKeyConstraintsEnabled(true);
        String hash = null;
        Cursor cursor = database.rawQuery("SELECT identity_hash FROM room_master_table WHERE id = ? LIMIT 1", new String[]{"42"});
        try {
            if (cursor.moveToFirst()) {
                hash = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        if (!identityHash.equals(hash) && !legacyHash.equals(hash)) {
            throw new IllegalStateException("Room cannot verify the data integrity. Looks like you've changed schema but forgot to update the version number.");
        }
    }

    public abstract static class Delegate {
        public final int version;

        public Delegate(int version) {
            this.version = version;
        }

        public abstract void createAllTables(SupportSQLiteDatabase db);

        public abstract void dropAllTables(SupportSQLiteDatabase db);

        public abstract void validateMigration(SupportSQLiteDatabase db);
    }
}
