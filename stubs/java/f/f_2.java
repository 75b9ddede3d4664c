/* Stand-in for okhttp3.Callback (shrunk name f.f_2). */
package f;

import java.io.IOException;

public interface f_2 {
    /** onFailure */
    void a(e_2 call, IOException e);

    /** onResponse */
    void a(e_2 call, c0 response) throws IOException;
}
