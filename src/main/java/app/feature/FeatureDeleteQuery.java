package app.feature;

/**
 * Deletes all feature entries of a product.
 **/
public class FeatureDeleteQuery extends c.u.h_2 {

    /**
     * Generator constructor.
     * @param database The database instance generated from builder.
     */
    public FeatureDeleteQuery(c.u.e_2 database) {
        super(database);
    }

    /**
     * Returns the SQL statement used for delete operations.
     * @return Database record delete statement as String
     */
    @Override
    public String c() {
        // One placeholder, the product id. Deletes every feature row of that product and none of
        // any other.
        return "DELETE FROM features WHERE product_id=?";
    }
}
