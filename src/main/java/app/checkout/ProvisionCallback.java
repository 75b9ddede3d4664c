/*
 * Result of one device identity read: credentials on success, onFailure otherwise.
 */
package app.checkout;

/**
 * Receives the device identity that DeviceProvisioner.startProvision and FirmwareUpdater read, or
 * the failure of that read.
 */
public interface ProvisionCallback {
    void onCredentials(Credentials credentials);

    void onFailure();
}
