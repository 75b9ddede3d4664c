/*
 * Stand-in for androidx.room.EntityDeletionOrUpdateAdapter.
 */
package androidx.room;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Handles single entities only; Room's class also handles iterables and arrays.
 */
public abstract class EntityDeletionOrUpdateAdapter<T> extends SharedSQLiteStatement {

    public EntityDeletionOrUpdateAdapter(RoomDatabase database) {
        super(database);
    }

    public abstract void bind(SupportSQLiteStatement statement, T entity);

    /** Returns the number of rows changed. */
    public int handle(T entity) {
        SupportSQLiteStatement statement = acquire();
        try {
            bind(statement, entity);
            return statement.executeUpdateDelete();
        } finally {
            release(statement);
        }
    }
}
