package app.feature;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Insert adapter for product records.
 */

public class ProductInsertAdapter extends EntityInsertionAdapter<Product> {

    /**
     * Insert adapter constructor.
     * @param database The database instance generated from builder.
     */
    public ProductInsertAdapter(RoomDatabase database) {
        super(database);
    }

    /**
     * Binds the columns of a single entity to the insert statement.
     * @param statement The compiled SqlStatement to execute.
     * @param entity The data entity to be inserted into the database.
     */
    @Override
    public void bind(SupportSQLiteStatement statement, Product entity) {
        // Index 1 is the only placeholder, the id column.
        statement.bindLong(1, entity.productId);
    }

    /**
     * Returns the SQL statement used for create operations, to instantiate a database entry.
     * @return Database record insertion statement as String
     */
    @Override
    public String createQuery() {
        // OR REPLACE means inserting an id that already exists replaces that row instead of
        // failing, so insertProduct tolerates a known id.
        return "INSERT OR REPLACE INTO `products`(`id`) VALUES (?)";
    }
}// end of class
