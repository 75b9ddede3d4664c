package app.feature;

/**
 * Insert adapter for auth key records.
 */

public class AuthKeyInsertAdapter extends c.u.c_2 <AuthKey> {

    /**
     * Constructor.
     * @param database The database instance generated from builder.
     */
    public AuthKeyInsertAdapter(c.u.e_2 database) {
        super(database);
    }

    /**
     * Binds the columns of a single entity to the insert statement.
     * @param statement The compiled SqlStatement to execute.
     * @param entity The data entity to be inserted into the database.
     */
    @Override
    public void a(c.w.a.f_2 statement, AuthKey entity) {
        // The order follows c(): id, serial_number, key, product_id. Null strings and null keys
        // are bound with the one-argument a().
        statement.a(1, entity.keyId);

        if (entity.serialNumber == null) {
            statement.a(2);
        } else {
            statement.a(2, entity.serialNumber);
        }

        if (entity.key == null) {
            statement.a(3);
        } else {
            statement.a(3, entity.key);
        }

        statement.a(4, entity.getProductId());
    }

    /**
     * Returns the SQL statement used for create operations, to instantiate a database entry.
     * @return Database record insertion statement as String
     */
    @Override
    public String c() {
        // nullif turns keyId 0 into NULL, as for a fresh AuthKey, while 12 stays 12. A conflicting
        // row is skipped without an error.
        return "INSERT OR IGNORE INTO `authKeys`(`id`,`serial_number`,`key`,`product_id`) VALUES (nullif(?, 0),?,?,?)";
    }
}// end of class
