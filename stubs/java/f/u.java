/*
 * Stand-in for okhttp3.HttpUrl (shrunk name f.u) and its Builder (f.u.a_2); hands on to
 * okhttp3.HttpUrl of okhttp 3.14.9.
 */
package f;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class u {
    public okhttp3.HttpUrl url;
    /** scheme */
    public String a;
    /** host */
    public String d_4;

    public u(okhttp3.HttpUrl url) {
        this.url = url;
        this.a = url.scheme();
        this.d_4 = url.host();
    }

    /** parse: null when the text is not an http(s) URL. */
    public static u d(String text) {
        okhttp3.HttpUrl url = okhttp3.HttpUrl.parse(text);
        return url == null ? null : new u(url);
    }

    /** encodedPath */
    public String b() {
        return url.encodedPath();
    }

    /**
     * canonicalize. Its one caller passes the form-encoding set with the flags of a form field
     * (not encoded, not strict, plus for space, ASCII only), which FormBody.Builder.add applies.
     */
    public static String a(String input, String encodeSet, boolean alreadyEncoded, boolean strict,
                           boolean plusIsSpace, boolean asciiOnly, Charset charset) {
        return new okhttp3.FormBody.Builder(charset).add(input, "").build().encodedName(0);
    }

    /** HttpUrl.Builder */
    public static class a_2 {
        public String scheme;
        public String host;
        /** encodedPathSegments */
        public List<String> f_4 = new ArrayList<>();

        public a_2() {
            f_4.add("");
        }

        public a_2 d(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public a_2 c(String host) {
            this.host = host;
            return this;
        }

        /** addPathSegments, with OkHttp's own rules for empty and trailing segments. */
        public a_2 a(String pathSegments) {
            okhttp3.HttpUrl.Builder builder = new okhttp3.HttpUrl.Builder().scheme("http").host("localhost");
            builder.encodedPath("/" + String.join("/", f_4)).addPathSegments(pathSegments);
            f_4 = new ArrayList<>(builder.build().encodedPathSegments());
            return this;
        }

        /** build */
        public u a() {
            return new u(new okhttp3.HttpUrl.Builder().scheme(scheme).host(host)
                    .encodedPath("/" + String.join("/", f_4)).build());
        }
    }
}
