package app.feature;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.List;

public abstract class AppDao {
    /**
     * Ensures the product row, deletes its old features, then inserts the new ones. An empty list
     * leaves the product with no features.
     */
    public void replaceFeatures(List<Feature> newFeatures, final int productId) {
        // always make sure we have a top level product to relate to
        if (getProduct(productId) == null) {
            insertProduct(new Product(productId));
        }

        AppDaoImpl dao = (AppDaoImpl) this;

        // wipe everything relating to the product features
        c.w.a.f_2 deleteStatement = dao.__preparedStmtOfDeleteFeatures.a();
        dao.__db.b();
        try {
            // Binds the product id to the single placeholder of FeatureDeleteQuery.
            deleteStatement.a(1, productId);
            ((c.w.a.g.e_2) deleteStatement).b();
            dao.__db.k();
        } finally {
            dao.__db.d();
            dao.__preparedStmtOfDeleteFeatures.a(deleteStatement);
        }

        // set the product relation
        for(Feature feature : newFeatures){
            // Overrides whatever productId the caller set, so every inserted row belongs to this
            // product.
            feature.productId = productId;
        }

        // now we have the container, updated; add the features
        dao.__db.b();
        try {
            c.w.a.f_2 insertStatement = dao.__insertionAdapterOfFeature.a();
            try {
                for (Feature feature : newFeatures) {
                    // The insert uses OR IGNORE, so a row that conflicts with an existing one is
                    // skipped silently.
                    dao.__insertionAdapterOfFeature.a(insertStatement, feature);
                    ((c.w.a.g.e_2) insertStatement).a();
                }
            } finally {
                // Handed back in finally, so a failing insert does not keep the statement.
                dao.__insertionAdapterOfFeature.a(insertStatement);
            }
            dao.__db.k();
        } finally {
            dao.__db.d();
        }
    }

    /**
     * Inserts an auth key for the serial number and product, or replaces the key bytes of the row
     * that already exists.
     */
    public void upsertAuthKey(final byte[] key, final String serialNumber, final int productId) {
        AuthKey authKey;
        // always make sure we have a top level product to relate to
        if (getProduct(productId) == null) {
            insertProduct(new Product(productId));
        }

        AppDaoImpl dao = (AppDaoImpl) this;

        // does the auth key already have an existing record?
        c.u.g_2 query = c.u.g_2.a("Select * FROM authKeys WHERE serial_number =? AND product_id =?", 2);
        if (serialNumber == null) {
            query.a(1);
        } else {
            query.a(1, serialNumber);
        }
        query.a(2, productId);
        Cursor cursor = dao.__db.a(query);
        try {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int serialNumberIndex = cursor.getColumnIndexOrThrow("serial_number");
            int keyIndex = cursor.getColumnIndexOrThrow("key");
            int productIdIndex = cursor.getColumnIndexOrThrow("product_id");
            // If several rows match, only the first one is used.
            if (cursor.moveToFirst()) {
                String storedSerialNumber = cursor.getString(serialNumberIndex);
                byte[] storedKey = cursor.getBlob(keyIndex);
                int storedProductId = cursor.getInt(productIdIndex);
                authKey = new AuthKey(storedKey, storedSerialNumber, storedProductId);
                authKey.setKeyId(cursor.getInt(idIndex));
            } else {
                authKey = null;
            }
        } finally {
            cursor.close();
            query.b();
        }

        // if we don't have a relevant record, add it
        if (authKey == null) {
            // keyId stays 0 here, so the insert binds NULL for id.
            authKey = new AuthKey(key, serialNumber, productId);
            dao.__db.b();
            try {
                dao.__insertionAdapterOfAuthKey.a(authKey);
                dao.__db.k();
            } finally {
                dao.__db.d();
            }
        } else {
            // else: we can bring the existing record up to date
            authKey.key = key;
            dao.__db.b();
            try {
                dao.__updateAdapterOfAuthKey.a(authKey);
                dao.__db.k();
            } finally {
                dao.__db.d();
            }
        }
    }

    public abstract Product getProduct(int id);

    public abstract LiveData<List<Feature>> observeFeatures(int productId);

    public abstract LiveData<AuthKey> observeAuthKey(final String serialNumber, final int productId);

    public abstract long insertProduct(Product product);
}// end of class
