/*
 * Holds one auth key row: the raw key bytes, serial number and product id, plus keyId, which stays
 * 0 until set from a stored row.
 */
package app.feature;

public class AuthKey {

    public int keyId;

    public byte[] key;

    public String serialNumber;

    public int productId;

    public AuthKey(
            final byte[] key,
            final String serialNumber,
            final int productId) {

        this.serialNumber = serialNumber;
        this.key = key;
        this.productId = productId;
    }

    public int getProductId() {
        return productId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }
}// end of class
