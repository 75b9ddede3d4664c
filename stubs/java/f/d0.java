/* Stand-in for okhttp3.ResponseBody (shrunk name f.d0); wraps an okhttp3.ResponseBody of okhttp 3.14.9. */
package f;

import java.io.IOException;

public class d0 {
    public okhttp3.ResponseBody body;

    public d0(okhttp3.ResponseBody body) {
        this.body = body;
    }

    /** string */
    public String o() throws IOException {
        return body.string();
    }
}
