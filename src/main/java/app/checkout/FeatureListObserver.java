/*
 * One-shot LiveData observer that turns a delivered feature list into a map from title to id and
 * shows it on the provisioner's listener, which must be a ProvisionView. A null list is reported
 * as an error on the DeviceProvisioner instead.
 */
package app.checkout;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.feature.Feature;
import app.login.ProvisionView;

import java.util.HashMap;
import java.util.List;

public class FeatureListObserver implements Observer {

    public final DeviceProvisioner owner;
    public final LiveData source;

    @SuppressWarnings("unchecked")
    @Override
    public void onChanged(Object b) {

        List<Feature> localFeatures = (List<Feature>) b;

        if (localFeatures != null) {

            // Report the titled features by their ids

            HashMap<String, Integer> map = new HashMap<String, Integer>();
            for (Feature f: localFeatures) {
                // Untitled features are skipped; when titles repeat, the id of the later feature
                // wins.
                if (f.title != null)
                    map.put(f.title, f.featureId);
            }

            if (owner.listener != null)
                ((ProvisionView)owner.listener).showFeatures(map);

        } else
            owner.onError("{'status: 'Unable to retrieve feature list'}");

        // The observer is removed on both paths, so only the first delivered value is handled.
        source.removeObserver(this);
    }

    public FeatureListObserver(DeviceProvisioner owner, LiveData source) {
        this.owner = owner;
        this.source = source;
    }

}
