/*
 * Stand-in for androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory: makes open helpers
 * over android.database.sqlite.SQLiteOpenHelper that forward its events to the configured callback.
 */
package androidx.sqlite.db.framework;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public class FrameworkSQLiteOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {

    @Override
    public SupportSQLiteOpenHelper create(final SupportSQLiteOpenHelper.Configuration configuration) {
        final SupportSQLiteOpenHelper.Callback callback = configuration.callback;
        final SQLiteOpenHelper helper = new SQLiteOpenHelper(configuration.context, configuration.name, null, callback.version) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                callback.onConfigure(new FrameworkSQLiteDatabase(db));
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(new FrameworkSQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(new FrameworkSQLiteDatabase(db), oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onDowngrade(new FrameworkSQLiteDatabase(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                callback.onOpen(new FrameworkSQLiteDatabase(db));
            }
        };
        return new SupportSQLiteOpenHelper() {
            @Override
            public SupportSQLiteDatabase getWritableDatabase() {
                // Each callback and each call here wraps the database in a new
                // FrameworkSQLiteDatabase, whereas androidx reuses one wrapper per underlying
                // database, so wrapper identity differs.
                return new FrameworkSQLiteDatabase(helper.getWritableDatabase());
            }
        };
    }
}
