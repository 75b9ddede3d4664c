package app.feature;

/**
 * A row of the products table. Only the id column is ever bound.
 */
public class Product {

    public int productId;

    /**
     * Database entity constructor.
     * @param productId The product identifier.
     */
    public Product(
            int productId) {

        this.productId = productId;
    }
}// end of class
