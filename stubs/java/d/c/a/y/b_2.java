/*
 * Stand-in for nimbus-jose-jwt's DirectCryptoProvider (d.c.a.y.b). The key length check hands on
 * to nimbus' DirectEncrypter; the JCA context is the project's own crypto.config.ProviderConfig.
 */
package d.c.a.y;

import crypto.config.ProviderConfig;
import crypto.config.SecureConfigurable;

import javax.crypto.SecretKey;

import d.c.a.k;
import d.c.a.n;
import d.c.a.v;

public abstract class b_2 implements SecureConfigurable<ProviderConfig> {
    public final SecretKey key;
    public final ProviderConfig jcaContext = new ProviderConfig();

    public b_2(SecretKey cek) throws v {
        try {
            new com.nimbusds.jose.crypto.DirectEncrypter(cek);
        } catch (com.nimbusds.jose.KeyLengthException e) {
            throw new v(e.getMessage());
        }
        key = cek;
    }

    public SecretKey getKey() {
        return key;
    }

    public ProviderConfig getJCAContext_2() {
        return jcaContext;
    }

    public abstract k encrypt(n header, byte[] clearText) throws d.c.a.f_2;
}
