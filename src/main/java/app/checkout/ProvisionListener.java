package app.checkout;

/**
 * Marker for the provisioner's status listener; every use casts it to the home screen.
 */
public interface ProvisionListener {
}
