package app.feature;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Insert adapter for auth key records.
 */

public class AuthKeyInsertAdapter extends EntityInsertionAdapter<AuthKey> {

    /**
     * Constructor.
     * @param database The database instance generated from builder.
     */
    public AuthKeyInsertAdapter(RoomDatabase database) {
        super(database);
    }

    /**
     * Binds the columns of a single entity to the insert statement.
     * @param statement The compiled SqlStatement to execute.
     * @param entity The data entity to be inserted into the database.
     */
    @Override
    public void bind(SupportSQLiteStatement statement, AuthKey entity) {
        // The order follows createQuery(): id, serial_number, key, product_id. Null strings and
        // null keys are bound with bindNull().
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
    }

    /**
     * Returns the SQL statement used for create operations, to instantiate a database entry.
     * @return Database record insertion statement as String
     */
    @Override
    public String createQuery() {
        // nullif turns keyId 0 into NULL, as for a fresh AuthKey, while 12 stays 12. A conflicting
        // row is skipped without an error.
        return "INSERT OR IGNORE INTO `authKeys`(`id`,`serial_number`,`key`,`product_id`) VALUES (nullif(?, 0),?,?,?)";
    }
}// end of class
