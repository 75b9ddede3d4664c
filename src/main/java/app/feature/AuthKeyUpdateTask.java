/*
 * Runnable that stores a key for a serial number and product through upsertAuthKey. It skips the
 * call when the owner has no database or when the key or serial number is null.
 */
package app.feature;

public class AuthKeyUpdateTask implements Runnable {

    public final ProductFeatureStore owner;
    public final byte[] key;
    public final String serialNumber;
    public final int productId;

    public AuthKeyUpdateTask(ProductFeatureStore owner, final byte[] key, final String serialNumber, final int productId) {
        this.owner = owner;
        this.key = key;
        this.serialNumber = serialNumber;
        this.productId = productId;
    }

    @Override
    public void run() {
        if (owner.database != null && key != null && serialNumber != null) {
            owner.database.getAuthDao().upsertAuthKey(key, serialNumber, productId);
        }
    }
}// end of class
