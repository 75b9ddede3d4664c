/* Stand-in for nimbus-jose-jwt's ConcatKDF (d.c.a.y.f.d). */
package d.c.a.y.f;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.impl.ConcatKDF;

import javax.crypto.SecretKey;

import d.c.a.f_2;

public class d_2 extends ConcatKDF {

    public d_2(String hashAlg) {
        super(hashAlg);
    }

    public SecretKey a(SecretKey z, int bits, byte[] algId, byte[] partyU, byte[] partyV,
                       byte[] suppPub, byte[] suppPriv) throws f_2 {
        try {
            return deriveKey(z, bits, algId, partyU, partyV, suppPub, suppPriv);
        } catch (JOSEException e) {
            throw new f_2(e);
        }
    }

    public static byte[] a(byte[] data) {
        return encodeDataWithLength(data);
    }
}
