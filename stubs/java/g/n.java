/* Stand-in for the shrunk okio Okio helpers (g.n): hands on to okio.Okio. */
package g;

import java.io.InputStream;

public class n {

    public static v a(InputStream in) {
        return new v(okio.Okio.source(in));
    }
}
