package app.feature;

import androidx.lifecycle.ComputableLiveData;
import androidx.room.InvalidationTracker;

import java.util.Set;

public class FeatureObserver extends InvalidationTracker.Observer {

    public final ComputableLiveData owner;

    public FeatureObserver(
            ComputableLiveData owner,
            String firstTable,
            String... rest) {
        super(firstTable, rest);
        this.owner = owner;
    }

    /**
     * The passed table set is ignored, and every call just forwards to owner.invalidate().
     */
    @Override
    public void onInvalidated(Set<String> tables) {
        owner.invalidate();
    }
}// end of class
