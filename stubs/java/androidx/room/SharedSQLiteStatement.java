/*
 * Stand-in for androidx.room.SharedSQLiteStatement: one compiled statement reused while free, a
 * fresh one while it is in use.
 */
package androidx.room;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.sqlite.db.framework.FrameworkSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SharedSQLiteStatement {
    private final RoomDatabase database;
    private final AtomicBoolean inUse = new AtomicBoolean(false);
    private volatile SupportSQLiteStatement shared;

    public SharedSQLiteStatement(RoomDatabase database) {
        this.database = database;
    }

    public abstract String createQuery();

    private SupportSQLiteStatement compile() {
        return new FrameworkSQLiteStatement(database.sqlite().compileStatement(createQuery()));
    }

    /**
     * No main-thread check here, unlike Room's acquire, which throws on the main thread unless
     * main-thread queries are allowed.
     */
    public SupportSQLiteStatement acquire() {
        if (inUse.compareAndSet(false, true)) {
            if (shared == null) {
                shared = compile();
            }
            return shared;
        }
        return compile();
    }

    public void release(SupportSQLiteStatement statement) {
        if (statement == shared) {
            inUse.set(false);
        }
    }
}
