/* Stand-in for nimbus-jose-jwt's EncryptionMethod (d.c.a.e): wraps the real one; c = CEK bit length. */
package d.c.a;

import com.nimbusds.jose.EncryptionMethod;

public class e_2 extends a_2 {
    public static final e_2 d_4 = new e_2(EncryptionMethod.A128CBC_HS256);
    public static final e_2 j = new e_2(EncryptionMethod.A128GCM);

    public final int c;

    public e_2(EncryptionMethod real) {
        super(real);
        c = real.cekBitLength();
    }
}
