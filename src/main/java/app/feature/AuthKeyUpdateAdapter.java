package app.feature;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Update adapter for auth key records.
 */

public class AuthKeyUpdateAdapter extends EntityDeletionOrUpdateAdapter<AuthKey> {

    /**
     * Database Dao Update Adapter constructor.
     * @param database The database instance generated from builder.
     */
    public AuthKeyUpdateAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, AuthKey entity) {
        statement.bindLong(1, entity.keyId);
        if (entity.serialNumber == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, entity.serialNumber);
        }
        if (entity.key == null) {
            statement.bindNull(3);
        } else {
            statement.bindBlob(3, entity.key);
        }
        statement.bindLong(4, entity.getProductId());
        statement.bindLong(5, entity.keyId);
    }

    /**
     * Returns the SQL statement used for update operations on an existing database entry.
     * @return Database record update statement as String
     */
    @Override
    public String createQuery() {
        // Five placeholders: the four SET columns, then the id in WHERE. Under OR IGNORE an update
        // that conflicts is skipped.
        return "UPDATE OR IGNORE `authKeys` SET `id` = ?,`serial_number` = ?,`key` = ?,`product_id` = ? WHERE `id` = ?";
    }
}// end of class
