/*
 * Stand-in for androidx.sqlite.db.SupportSQLiteOpenHelper, with its nested Configuration, Callback
 * and Factory.
 */
package androidx.sqlite.db;

import android.content.Context;

/**
 * Only getWritableDatabase is declared; the androidx interface also has getReadableDatabase,
 * getDatabaseName and close.
 */
public interface SupportSQLiteOpenHelper {
    SupportSQLiteDatabase getWritableDatabase();

    /** Where the database lives and who is called back. */
    class Configuration {
        public Context context;
        public String name;
        public Callback callback;

        public Configuration(Context context, String name, Callback callback) {
            this.context = context;
            this.name = name;
            this.callback = callback;
        }
    }

    /** Carries the schema version and receives the open-helper events. */
    abstract class Callback {
        public int version;

        public Callback(int version) {
            this.version = version;
        }

        public void onConfigure(SupportSQLiteDatabase db) {
        }

        public abstract void onCreate(SupportSQLiteDatabase db);

        public abstract void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion);

        public void onDowngrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade runs onUpgrade here, whereas the androidx Callback throws
            // SQLiteException on a downgrade by default.
            onUpgrade(db, oldVersion, newVersion);
        }

        public void onOpen(SupportSQLiteDatabase db) {
        }
    }

    /** Makes an open helper for a configuration. */
    interface Factory {
        SupportSQLiteOpenHelper create(Configuration configuration);
    }
}
