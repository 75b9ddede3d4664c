package crypto.config;

import java.security.Provider;
import java.security.SecureRandom;

/**
 * Holder for an optional provider and random source; either field may be null.
 */
public class SecureConfig {
	
	public Provider provider;
	public SecureRandom random;
	
	public SecureConfig() {
		provider = null;
		random = null;
	}
	public SecureConfig(Provider provider, SecureRandom random) {
		this.provider = provider;
		this.random = random;
	}
	
	// Falls back to a fresh SecureRandom when none was configured
	public SecureRandom getRandom() {
		return random == null ? new SecureRandom() : random;
	}
}
