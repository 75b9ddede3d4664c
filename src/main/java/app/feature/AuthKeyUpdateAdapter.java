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

    @Override
    public void a(c.w.a.f_2 statement, AuthKey entity) {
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
        statement.a(5, entity.keyId);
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
