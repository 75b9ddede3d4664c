/*
 * Holds one feature row. The constructor leaves featureRowId at 0, which the insert SQL turns into
 * NULL so the database assigns the id.
 */
package app.feature;

public class Feature {
    public int featureRowId;

    public int featureId;

    public String title;

    public String summary;

    public int productId;

    public Feature(
            int featureId,
            final String title,
            final String summary,
            final int productId) {

        this.featureId = featureId;
        this.title = title;
        this.summary = summary;
        this.productId = productId;
    }
}// end of class
