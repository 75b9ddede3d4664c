/* Stand-in for okhttp3.Response (shrunk name f.c0); wraps an okhttp3.Response of okhttp 3.14.9. */
package f;

public class c0 {
    public okhttp3.Response response;
    /** body */
    public d0 g;
    /** message (reason phrase) */
    public String d_4;

    public c0(okhttp3.Response response) {
        this.response = response;
        this.g = response.body() == null ? null : new d0(response.body());
        this.d_4 = response.message();
    }
}
