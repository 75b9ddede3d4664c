package app.feature;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Deletes all feature entries of a product.
 **/
public class FeatureDeleteQuery extends SharedSQLiteStatement {

    /**
     * Generator constructor.
     * @param database The database instance generated from builder.
     */
    public FeatureDeleteQuery(RoomDatabase database) {
        super(database);
    }

    /**
     * Returns the SQL statement used for delete operations.
     * @return Database record delete statement as String
     */
    @Override
    public String createQuery() {
        // One placeholder, the product id. Deletes every feature row of that product and none of
        // any other.
        return "DELETE FROM features WHERE product_id=?";
    }
}
