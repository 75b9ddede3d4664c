package app.login;

/**
 * Receives the filter values confirmed in FilterFragment; every use casts it to ProvisionView.
 */
public interface FilterListener {
}
