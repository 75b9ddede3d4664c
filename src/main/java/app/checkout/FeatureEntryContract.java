/*
 * Callback that receives a numeric code together with the newest labelled, timestamped entry.
 */
package app.checkout;

public interface FeatureEntryContract {
	class FeatureEntry {
		public String label;
		public long timestamp;
	}

	void onVersion(long code, FeatureEntry latest);
}
