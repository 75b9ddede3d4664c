/*
 * Holds optional providers for cipher, MAC and digest; each getter returns the general provider
 * from SecureConfig when its own provider is unset.
 */
package crypto.config;

import java.security.Provider;

public final class ProviderConfig extends SecureConfig {
	public Provider cipherProvider;
	public Provider macProvider;
	public Provider digestProvider;
	
	public ProviderConfig() {
		// The general provider and the random source start as null, so an unset getter returns
		// null until provider is assigned.
		super(null, null);
		
		cipherProvider = null;
		macProvider = null;
		digestProvider = null;
	}
	
	/* Each getter falls back to the general provider */
	
	public Provider getMacProvider() {
		return macProvider == null ? provider : macProvider;
	}
	
	public Provider getCipherProvider() {
		return cipherProvider == null ? provider : cipherProvider;
	}
	
	public Provider getDigestProvider() {
		return digestProvider == null ? provider : digestProvider;
	}
	
}
