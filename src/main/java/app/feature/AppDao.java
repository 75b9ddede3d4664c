/*
 * Keeps the write paths for a product's features and auth key; the reads and the product insert
 * come from the subclass. Both write methods first make sure a products row exists, using
 * getProduct and insertProduct. They then cast this to AppDaoImpl to reach its database, shared
 * statements and adapters directly. replaceFeatures deletes and then reinserts every feature row
 * of a product. upsertAuthKey looks up a row by serial number and product, then inserts or updates
 * it.
 */
package app.feature;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

/**
 * Works only as an AppDaoImpl, since both concrete methods cast this to that class to reach its
 * public database and statement fields.
 */
public abstract class AppDao {
    public void replaceFeatures(List<Feature> newFeatures, final int productId) {
        // always make sure we have a top level product to relate to
        if (getProduct(productId) == null) {
            insertProduct(new Product(productId));
        }

        AppDaoImpl dao = (AppDaoImpl) this;

        // wipe everything relating to the product features
        SupportSQLiteStatement deleteStatement = dao.__preparedStmtOfDeleteFeatures.acquire();
        dao.__db.beginTransaction();
        try {
            // Fills the single placeholder of the features delete, so productId 7 clears every
            // feature row whose product_id is 7.
            deleteStatement.bindLong(1, productId);
            deleteStatement.executeUpdateDelete();
            dao.__db.setTransactionSuccessful();
        } finally {
            dao.__db.endTransaction();
            // The shared statement is handed back in the same finally, so it returns to the pool
            // even when the delete throws.
            dao.__preparedStmtOfDeleteFeatures.release(deleteStatement);
        }

        // set the product relation
        for(Feature feature : newFeatures){
            // Overwrites whatever product id each item carried, changing the caller's list items
            // in place.
            feature.productId = productId;
        }

        // now we have the container, updated; add the features
        dao.__db.beginTransaction();
        try {
            SupportSQLiteStatement insertStatement = dao.__insertionAdapterOfFeature.acquire();
            try {
                for (Feature feature : newFeatures) {
                    // A featureRowId of 0 is bound as 0, which nullif in the insert SQL turns into
                    // NULL so SQLite assigns the id. Rows that break a constraint are skipped by
                    // OR IGNORE.
                    dao.__insertionAdapterOfFeature.bind(insertStatement, feature);
                    insertStatement.executeInsert();
                }
            } finally {
                dao.__insertionAdapterOfFeature.release(insertStatement);
            }
            dao.__db.setTransactionSuccessful();
        } finally {
            dao.__db.endTransaction();
        }
    }

    public void upsertAuthKey(final byte[] key, final String serialNumber, final int productId) {
        AuthKey authKey;
        // always make sure we have a top level product to relate to
        if (getProduct(productId) == null) {
            insertProduct(new Product(productId));
        }

        AppDaoImpl dao = (AppDaoImpl) this;

        // does the auth key already have an existing record?
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * FROM authKeys WHERE serial_number =? AND product_id =?", 2);
        // A null serial is bound as NULL, and serial_number = NULL matches no row in SQL, so a
        // null serial always falls through to the insert branch.
        if (serialNumber == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, serialNumber);
        }
        query.bindLong(2, productId);
        Cursor cursor = dao.__db.query(query);
        try {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int serialNumberIndex = cursor.getColumnIndexOrThrow("serial_number");
            int keyIndex = cursor.getColumnIndexOrThrow("key");
            int productIdIndex = cursor.getColumnIndexOrThrow("product_id");
            if (cursor.moveToFirst()) {
                String storedSerialNumber = cursor.getString(serialNumberIndex);
                byte[] storedKey = cursor.getBlob(keyIndex);
                int storedProductId = cursor.getInt(productIdIndex);
                authKey = new AuthKey(storedKey, storedSerialNumber, storedProductId);
                // Copying the stored id lets the update adapter's WHERE id = ? target this row.
                authKey.setKeyId(cursor.getInt(idIndex));
            } else {
                authKey = null;
            }
        } finally {
            cursor.close();
            query.release();
        }

        // if we don't have a relevant record, add it
        if (authKey == null) {
            authKey = new AuthKey(key, serialNumber, productId);
            dao.__db.beginTransaction();
            try {
                // keyId is 0 here, so a fresh id is assigned; the returned id is not kept on
                // authKey.
                dao.__insertionAdapterOfAuthKey.insertAndReturnId(authKey);
                dao.__db.setTransactionSuccessful();
            } finally {
                dao.__db.endTransaction();
            }
        } else {
            // else: we can bring the existing record up to date
            authKey.key = key;
            dao.__db.beginTransaction();
            try {
                // Only the key bytes change; the stored serial number, product id and id are
                // written back as they were read.
                dao.__updateAdapterOfAuthKey.handle(authKey);
                dao.__db.setTransactionSuccessful();
            } finally {
                dao.__db.endTransaction();
            }
        }
    }

    public abstract Product getProduct(int id);

    public abstract LiveData<List<Feature>> observeFeatures(int productId);

    public abstract LiveData<AuthKey> observeAuthKey(final String serialNumber, final int productId);

    public abstract long insertProduct(Product product);
}// end of class
