package app.feature;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Deletes the auth key entries of a serial number and product.
 **/
public class AuthKeyDeleteQuery extends SharedSQLiteStatement {

    /**
     * Generator constructor.
     * @param database The database instance generated from builder.
     */
    public AuthKeyDeleteQuery(RoomDatabase database) {
        super(database);
    }

    /**
     * @return SQL delete statement for removing matching database entries.
     */
    @Override
    public String createQuery() {
        // Placeholder 1 is serial_number and 2 is product_id, so callers must bind them in that
        // order.
        return "DELETE FROM authKeys WHERE serial_number =? AND product_id =?";
    }
}
