/*
 * Checks that ProviderConfig's cipher and digest getters fall back to the general provider when no
 * specific one is set, while a set MAC provider is returned as is. Also checks that SecureConfig
 * returns the given SecureRandom, or creates one when none is given.
 */
package crypto.config;

import static org.junit.Assert.*;

import java.security.Provider;
import java.security.SecureRandom;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class ProviderConfigTest {

    @Test
    public void gettersFallBackToTheGeneralProvider() {
        ProviderConfig c = new ProviderConfig();
        // With nothing set, the getters have nothing to fall back to and give null.
        assertNull(c.getCipherProvider());
        Provider general = new BouncyCastleProvider();
        Provider mac = new BouncyCastleProvider();
        c.provider = general;
        c.macProvider = mac;
        assertSame(general, c.getCipherProvider());
        assertSame(general, c.getDigestProvider());
        assertSame(mac, c.getMacProvider());
    }

    @Test
    public void randomIsTheConfiguredOneElseFresh() {
        SecureRandom r = new SecureRandom();
        assertSame(r, new SecureConfig(null, r).getRandom());
        // The no-argument config still returns a non-null random.
        assertNotNull(new SecureConfig().getRandom());
    }
}
