package app.login;

/**
 * Receives the feature card actions of FeatureListAdapter; every use casts it to ProvisionView.
 */
public interface FeatureListener {
}
