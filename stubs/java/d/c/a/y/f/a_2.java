/* Stand-in for nimbus-jose-jwt's AuthenticatedCipherText (d.c.a.y.f.a): a = cipher text, b = tag. */
package d.c.a.y.f;

import com.nimbusds.jose.crypto.impl.AuthenticatedCipherText;

public class a_2 {
    public byte[] a;
    public byte[] b;

    public a_2(AuthenticatedCipherText real) {
        a = real.getCipherText();
        b = real.getAuthenticationTag();
    }
}
