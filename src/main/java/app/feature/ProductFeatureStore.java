package app.feature;

import android.content.Context;

import com.zentedex.mobileapi.persistence.OcelotAuthDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProductFeatureStore {
    public OcelotAuthDatabase database;

    /**
     * Opens the auth database.
     * @param context Operating context
     */
    public ProductFeatureStore(Context context) {
        database = OcelotAuthDatabase.getInstance(context);
    }

    /**
     * Replaces the feature records of a product on a background thread.
     *
     * @param serverFeatures : Feature titles mapped to their feature ids; nothing happens when null.
     * @param productId : Id of the product to which the features belong to.
     */
    public void insertFeatures(HashMap<String, Integer> serverFeatures, final int productId) {

        if (serverFeatures != null) {
            final List<Feature> newFeatures = new ArrayList<>();

            for (Map.Entry<String, Integer> entry : serverFeatures.entrySet()) {
                // Map keys become titles and values become feature ids, and summaries start empty.
                // An empty map still clears the product's stored features.
                newFeatures.add(new Feature(
                        entry.getValue(),
                        entry.getKey(),
                        "",
                        productId));
            }

            // Each call creates its own single-thread executor, so writes from separate calls are
            // not ordered against each other.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (database != null) {
                        database.getAuthDao().replaceFeatures(newFeatures, productId);
                    }
                }
            });
            // Lets the worker thread end once its one task is done.
            executor.shutdown();
        }
    }
}
