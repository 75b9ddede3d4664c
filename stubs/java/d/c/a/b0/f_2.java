/* Stand-in for nimbus-jose-jwt's StandardCharset (d.c.a.b0.f). */
package d.c.a.b0;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class f_2 {
    public static Charset a = StandardCharsets.UTF_8;
}
