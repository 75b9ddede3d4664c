/* Stand-in for okhttp3.RealCall (shrunk name f.z); hands on to an okhttp3.Call of okhttp 3.14.9. */
package f;

import java.io.IOException;

public class z implements e_2 {
    public okhttp3.Call call;

    public z(okhttp3.Call call) {
        this.call = call;
    }

    /** enqueue */
    public void a(final f_2 callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.a(z.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                callback.a(z.this, new c0(response));
            }
        });
    }
}
