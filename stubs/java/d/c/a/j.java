/* Stand-in for nimbus-jose-jwt's JWEAlgorithm (d.c.a.j): wraps the real one. */
package d.c.a;

import com.nimbusds.jose.JWEAlgorithm;

public class j extends a_2 {
    public static final j j = new j(JWEAlgorithm.DIR);

    public j(JWEAlgorithm real) {
        super(real);
    }
}
