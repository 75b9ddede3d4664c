/*
 * Stand-in for okhttp3.OkHttpClient (shrunk name f.x) and its Builder (f.x.b_2); hands on to
 * okhttp3.OkHttpClient of okhttp 3.14.9.
 */
package f;

public class x {
    public okhttp3.OkHttpClient client;

    public x(b_2 builder) {
        client = builder.builder.build();
    }

    /** newCall */
    public e_2 a(a0 request) {
        return new z(client.newCall(request.request));
    }

    /** OkHttpClient.Builder */
    public static class b_2 {
        public okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
    }
}
