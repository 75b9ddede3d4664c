package app.feature;

/**
 * Insert adapter for feature records.
 */

public class FeatureInsertAdapter extends c.u.c_2 <Feature> {

    /**
     * Insert adapter constructor.
     * @param database The database instance generated from builder.
     */
    public FeatureInsertAdapter(c.u.e_2 database) {
        super(database);
    }

    /**
     * Binds the columns of a single entity to the insert statement.
     * @param statement The compiled SqlStatement to execute.
     * @param entity The data entity to be inserted into the database.
     */
    @Override
    public void a(c.w.a.f_2 statement, Feature entity) {
        // The binding order must match the column list in c(): id, feature_id, title, summary,
        // product_id.
        statement.a(1, entity.featureRowId);
        statement.a(2, entity.featureId);
        if (entity.title == null) {
            statement.a(3);
        } else {
            statement.a(3, entity.title);
        }
        if (entity.summary == null) {
            statement.a(4);
        } else {
            statement.a(4, entity.summary);
        }
        statement.a(5, entity.productId);
    }

    /**
     * Returns the SQL statement used for create operations, to instantiate a database entry.
     * @return Database record insertion statement as String
     */
    @Override
    public String c() {
        // nullif turns an id of 0 into NULL, so featureRowId 0 binds NULL while 5 stays 5. OR
        // IGNORE skips conflicting rows without an error.
        return "INSERT OR IGNORE INTO `features`(`id`,`feature_id`,`title`,`summary`,`product_id`) VALUES (nullif(?, 0),?,?,?,?)";
    }
}
