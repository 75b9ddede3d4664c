package app.feature;

/**
 * Insert adapter for product records.
 */

public class ProductInsertAdapter extends c.u.c_2<Product> {

    /**
     * Insert adapter constructor.
     * @param database The database instance generated from builder.
     */
    public ProductInsertAdapter(c.u.e_2 database) {
        super(database);
    }

    /**
     * Binds the columns of a single entity to the insert statement.
     * @param statement The compiled SqlStatement to execute.
     * @param entity The data entity to be inserted into the database.
     */
    @Override
    public void a(c.w.a.f_2 statement, Product entity) {
        // Index 1 is the only placeholder, the id column.
        statement.a(1, entity.productId);
    }

    /**
     * Returns the SQL statement used for create operations, to instantiate a database entry.
     * @return Database record insertion statement as String
     */
    @Override
    public String c() {
        // OR REPLACE means inserting an id that already exists replaces that row instead of
        // failing, so insertProduct tolerates a known id.
        return "INSERT OR REPLACE INTO `products`(`id`) VALUES (?)";
    }
}// end of class
