/* Stand-in for nimbus-jose-jwt's JWECryptoParts (d.c.a.k): holds the real parts. */
package d.c.a;

import com.nimbusds.jose.JWECryptoParts;

import d.c.a.b0.c_2;

public class k {
    public final JWECryptoParts real;

    public k(n header, c_2 encryptedKey, c_2 iv, c_2 cipherText, c_2 tag) {
        real = new JWECryptoParts(header.real, encryptedKey, iv, cipherText, tag);
    }
}
