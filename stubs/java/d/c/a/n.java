/* Stand-in for nimbus-jose-jwt's JWEHeader (d.c.a.n): holds the real header; p = enc. */
package d.c.a;

import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.EncryptionMethod;

public class n {
    public final JWEHeader real;
    public final j alg;
    public final e_2 p;

    public n(j alg, e_2 enc) {
        this.real = new JWEHeader((JWEAlgorithm) alg.real, (EncryptionMethod) enc.real);
        this.alg = alg;
        this.p = enc;
    }

    public j getAlgorithm() {
        return alg;
    }
}
