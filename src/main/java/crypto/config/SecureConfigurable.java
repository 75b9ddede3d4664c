/*
 * Type-bound marker for classes configured with a SecureConfig subtype; declares no methods.
 */
package crypto.config;

public interface SecureConfigurable<T extends SecureConfig> {
}
