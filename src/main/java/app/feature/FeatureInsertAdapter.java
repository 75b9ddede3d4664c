package app.feature;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Insert adapter for feature records.
 */

public class FeatureInsertAdapter extends EntityInsertionAdapter<Feature> {

    /**
     * Insert adapter constructor.
     * @param database The database instance generated from builder.
     */
    public FeatureInsertAdapter(RoomDatabase database) {
        super(database);
    }

    /**
     * Binds the columns of a single entity to the insert statement.
     * @param statement The compiled SqlStatement to execute.
     * @param entity The data entity to be inserted into the database.
     */
    @Override
    public void bind(SupportSQLiteStatement statement, Feature entity) {
        // The binding order must match the column list in createQuery(): id, feature_id, title, summary,
        // product_id.
        statement.bindLong(1, entity.featureRowId);
        statement.bindLong(2, entity.featureId);
        if (entity.title == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, entity.title);
        }
        if (entity.summary == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, entity.summary);
        }
        statement.bindLong(5, entity.productId);
    }

    /**
     * Returns the SQL statement used for create operations, to instantiate a database entry.
     * @return Database record insertion statement as String
     */
    @Override
    public String createQuery() {
        // nullif turns an id of 0 into NULL, so featureRowId 0 binds NULL while 5 stays 5. OR
        // IGNORE skips conflicting rows without an error.
        return "INSERT OR IGNORE INTO `features`(`id`,`feature_id`,`title`,`summary`,`product_id`) VALUES (nullif(?, 0),?,?,?,?)";
    }
}
