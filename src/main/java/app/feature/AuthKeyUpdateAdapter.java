package app.feature;

/**
 * Update adapter for auth key records.
 */

public class AuthKeyUpdateAdapter extends c.u.b_2<AuthKey> {

    /**
     * Database Dao Update Adapter constructor.
     * @param database The database instance generated from builder.
     */
    public AuthKeyUpdateAdapter(c.u.e_2 database) {
        super(database);
    }

    /**
     * Returns the SQL statement used for update operations on an existing database entry.
     * @return Database record update statement as String
     */
    @Override
    public String c() {
        // Five placeholders: the four SET columns, then the id in WHERE. Under OR IGNORE an update
        // that conflicts is skipped.
        return "UPDATE OR IGNORE `authKeys` SET `id` = ?,`serial_number` = ?,`key` = ?,`product_id` = ? WHERE `id` = ?";
    }
}// end of class
