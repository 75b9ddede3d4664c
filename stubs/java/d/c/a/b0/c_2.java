/* Stand-in for nimbus-jose-jwt's Base64URL (d.c.a.b0.c). */
package d.c.a.b0;

import com.nimbusds.jose.util.Base64URL;

public class c_2 extends Base64URL {

    public c_2(String base64) {
        super(base64);
    }

    public static c_2 a(byte[] bytes) {
        return new c_2(Base64URL.encode(bytes).toString());
    }

    public byte[] b() {
        return decode();
    }
}
