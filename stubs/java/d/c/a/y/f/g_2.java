/* Stand-in for nimbus-jose-jwt's ContentCryptoProvider (d.c.a.y.f.g): its supported methods. */
package d.c.a.y.f;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.crypto.impl.ContentCryptoProvider;

import java.util.LinkedHashSet;
import java.util.Set;

import d.c.a.e_2;

public class g_2 {
    public static final Set<e_2> SUPPORTED_ENCRYPTION_METHODS = new LinkedHashSet<>();

    static {
        for (EncryptionMethod m : ContentCryptoProvider.SUPPORTED_ENCRYPTION_METHODS) {
            SUPPORTED_ENCRYPTION_METHODS.add(new e_2(m));
        }
    }
}
