/*
 * Declares the catalog item value that CatalogClient builds from each entry of the catalog-list
 * reply.
 */
package app.checkout;

import java.util.ArrayList;

public interface CatalogContract {

    /**
     * All fields are final and are set in constructor argument order.
     */
    final class CatalogItem {
        public final int id;
        public final String sku;
        public final String name;
        public final String description;
        public final String thumbnailUrl;
        public final float price;

        public CatalogItem(int id, String sku, String name, String description, String imageUrl, String thumbnailUrl, float price, ArrayList<Integer> idList) {
            this.id = id;
            this.sku = sku;
            this.name = name;
            this.description = description;
            this.thumbnailUrl = thumbnailUrl;
            this.price = price;
        }
    }
}
