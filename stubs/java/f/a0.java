/*
 * Stand-in for okhttp3.Request (shrunk name f.a0) and its Builder (f.a0.a_2); hands on to
 * okhttp3.Request of okhttp 3.14.9.
 */
package f;

public class a0 {
    public okhttp3.Request request;

    public a0(okhttp3.Request request) {
        this.request = request;
    }

    /** Request.Builder */
    public static class a_2 {
        public okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        /** url */
        public a_2 a(u url) {
            builder.url(url.url);
            return this;
        }

        /** method */
        public a_2 a(String method, r body) {
            builder.method(method, body == null ? null : body.body);
            return this;
        }

        /** build */
        public a0 a() {
            return new a0(builder.build());
        }
    }
}
