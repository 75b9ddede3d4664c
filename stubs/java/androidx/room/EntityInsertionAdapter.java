/*
 * Stand-in for androidx.room.EntityInsertionAdapter.
 */
package androidx.room;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Has only insertAndReturnId; Room's class also inserts batches and without ids.
 */
public abstract class EntityInsertionAdapter<T> extends SharedSQLiteStatement {

    public EntityInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    public abstract void bind(SupportSQLiteStatement statement, T entity);

    public long insertAndReturnId(T entity) {
        SupportSQLiteStatement statement = acquire();
        try {
            bind(statement, entity);
            return statement.executeInsert();
        } finally {
            release(statement);
        }
    }
}
