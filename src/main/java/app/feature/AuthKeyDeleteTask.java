/*
 * Runnable that deletes the auth key row of one serial number and product from the owner's
 * database. It does nothing when the owner has no database or the serial number is null. The
 * shared delete statement is bound, run in its own transaction and released in the finally.
 */
package app.feature;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.zentedex.mobileapi.persistence.OcelotAuthDatabase;

public class AuthKeyDeleteTask implements Runnable {

    public final ProductFeatureStore owner;
    public final String serialNumber;
    public final int productId;

    public AuthKeyDeleteTask(ProductFeatureStore owner, final String serialNumber, final int productId) {
        this.owner = owner;
        this.serialNumber = serialNumber;
        this.productId = productId;
    }

    @Override
    public void run() {
        OcelotAuthDatabase database = owner.database;
        if (database != null && serialNumber != null) {
            // The cast is needed to reach the shared statement, and it throws for any other DAO
            // type.
            AppDaoImpl dao = (AppDaoImpl) database.getAuthDao();
            // delete the auth key of this serial number and product
            SupportSQLiteStatement statement = dao.__preparedStmtOfClearAuthKey.acquire();
            dao.__db.beginTransaction();
            try {
                if (serialNumber == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, serialNumber);
                }
                statement.bindLong(2, productId);
                statement.executeUpdateDelete();
                dao.__db.setTransactionSuccessful();
            } finally {
                dao.__db.endTransaction();
                dao.__preparedStmtOfClearAuthKey.release(statement);
            }
        }
    }
}// end of class
