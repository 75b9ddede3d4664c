/*
 * Stand-in for c.u.e_2, the shrunk androidx.room.RoomDatabase, over android.database.sqlite:
 * nested transactions, bound queries, the invalidation tracker and the query executor. The nested
 * a_2 stands in for RoomDatabase.Builder. (No field may be named c: subclasses name package c.)
 */
package c.u;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class e_2 {
    private c.w.a.c_2 openHelper;
    private d_2 tracker;
    private Executor queryExecutor;

    /** createOpenHelper */
    public abstract c.w.a.c_2 a(c.u.a_2 configuration);

    /** createInvalidationTracker */
    public abstract d_2 c();

    public void init(c.u.a_2 configuration) {
        openHelper = a(configuration);
        tracker = c();
        queryExecutor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "room-query");
            thread.setDaemon(true);
            return thread;
        });
        tracker.startTracking(sqlite());
    }

    SQLiteDatabase sqlite() {
        return ((c.w.a.g.a_2) openHelper.a()).a;
    }

    /** query with the statement's bound arguments */
    public Cursor a(final g_2 query) {
        return sqlite().rawQueryWithFactory((db, driver, editTable, sqliteQuery) -> {
            query.bind(sqliteQuery);
            return new SQLiteCursor(driver, editTable, sqliteQuery);
        }, query.sql, null, null);
    }

    /** beginTransaction */
    public void b() {
        sqlite().beginTransaction();
    }

    /** setTransactionSuccessful */
    public void k() {
        sqlite().setTransactionSuccessful();
    }

    /** endTransaction; the outermost one lets the tracker notify its observers */
    public void d() {
        SQLiteDatabase db = sqlite();
        db.endTransaction();
        if (!db.inTransaction()) {
            tracker.refresh();
        }
    }

    /** getInvalidationTracker */
    public d_2 f() {
        return tracker;
    }

    /** getQueryExecutor */
    public Executor h() {
        return queryExecutor;
    }

    /** Builder */
    public static class a_2<T extends e_2> {
        private final Context context;
        private final Class<T> klass;
        private final String name;
        /** requireMigration: false drops and recreates the tables on a version change */
        public boolean i = true;

        public a_2(Context context, Class<T> klass, String name) {
            this.context = context;
            this.klass = klass;
            this.name = name;
        }

        /** build */
        public T a() {
            T database;
            try {
                database = klass.cast(Class.forName(klass.getName() + "_Impl", true, klass.getClassLoader())
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot find implementation for " + klass.getCanonicalName(), e);
            }
            database.init(new c.u.a_2(new c.w.a.g.c_2(), context, name, i));
            return database;
        }
    }
}
