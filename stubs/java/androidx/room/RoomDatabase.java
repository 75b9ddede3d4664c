/*
 * Stand-in for androidx.room.RoomDatabase, over android.database.sqlite: nested transactions,
 * bound queries, the invalidation tracker and the query executor.
 */
package androidx.room;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class RoomDatabase {
    private SupportSQLiteOpenHelper openHelper;
    private InvalidationTracker tracker;
    private Executor queryExecutor;

    public abstract SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration);

    public abstract InvalidationTracker createInvalidationTracker();

    public void init(DatabaseConfiguration configuration) {
        openHelper = createOpenHelper(configuration);
        tracker = createInvalidationTracker();
        queryExecutor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "room-query");
            thread.setDaemon(true);
            return thread;
        });
        // Getting the writable database here opens it and runs the open helper's create, upgrade
        // and hash checks at build time, whereas Room opens it on first use.
        tracker.startTracking(sqlite());
    }

    SQLiteDatabase sqlite() {
        return ((FrameworkSQLiteDatabase) openHelper.getWritableDatabase()).mDelegate;
    }

    /** query with the statement's bound arguments */
    public Cursor query(final RoomSQLiteQuery query) {
        // No main-thread check here, unlike Room, which throws IllegalStateException for queries
        // on the main thread unless the builder allows them.
        return sqlite().rawQueryWithFactory((db, driver, editTable, sqliteQuery) -> {
            query.bind(sqliteQuery);
            return new SQLiteCursor(driver, editTable, sqliteQuery);
        }, query.sql, null, null);
    }

    public void beginTransaction() {
        sqlite().beginTransaction();
    }

    public void setTransactionSuccessful() {
        sqlite().setTransactionSuccessful();
    }

    /** The outermost endTransaction lets the tracker notify its observers. */
    public void endTransaction() {
        SQLiteDatabase db = sqlite();
        db.endTransaction();
        if (!db.inTransaction()) {
            tracker.refresh();
        }
    }

    public InvalidationTracker getInvalidationTracker() {
        return tracker;
    }

    public Executor getQueryExecutor() {
        return queryExecutor;
    }

    public static class Builder<T extends RoomDatabase> {
        private final Context context;
        private final Class<T> klass;
        private final String name;
        /** false drops and recreates the tables on a version change */
        public boolean mRequireMigration = true;

        public Builder(Context context, Class<T> klass, String name) {
            this.context = context;
            this.klass = klass;
            this.name = name;
        }

        public T build() {
            T database;
            try {
                database = klass.cast(Class.forName(klass.getName() + "_Impl", true, klass.getClassLoader())
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot find implementation for " + klass.getCanonicalName(), e);
            }
            database.init(new DatabaseConfiguration(new FrameworkSQLiteOpenHelperFactory(), context, name, mRequireMigration));
            return database;
        }
    }
}
