/*
 * Stand-in for c.u.f_2, the shrunk androidx.room.RoomOpenHelper: creates the tables, recreates them
 * on a version change (no migrations), checks the identity hash and turns foreign keys on at open.
 * The nested a_2 stands in for RoomOpenHelper.Delegate (no field may be named c).
 */
package c.u;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class f_2 extends c.w.a.c_2.a_2 {
    private final c.u.a_2 configuration;
    private final a_2 delegate;
    private final String identityHash;
    private final String legacyHash;

    public f_2(c.u.a_2 configuration, a_2 delegate, String identityHash, String legacyHash) {
        super(delegate.a);
        this.configuration = configuration;
        this.delegate = delegate;
        this.identityHash = identityHash;
        this.legacyHash = legacyHash;
    }

    @Override
    public void onCreate(c.w.a.b_2 db) {
        delegate.a(db);
    }

    @Override
    public void onUpgrade(c.w.a.b_2 db, int oldVersion, int newVersion) {
        if (configuration.d) {
            throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion + " was required but not found.");
        }
        delegate.b(db);
        delegate.a(db);
    }

    @Override
    public void onOpen(c.w.a.b_2 db) {
        SQLiteDatabase database = ((c.w.a.g.a_2) db).a;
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

    /** Delegate */
    public abstract static class a_2 {
        public final int a;

        public a_2(int version) {
            this.a = version;
        }

        /** createAllTables */
        public abstract void a(c.w.a.b_2 db);

        /** dropAllTables */
        public abstract void b(c.w.a.b_2 db);

        /** validateMigration */
        public abstract void c(c.w.a.b_2 db);
    }
}
