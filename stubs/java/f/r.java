/*
 * Stand-in for okhttp3.FormBody (shrunk name f.r) and its Builder (f.r.a_2); hands on to
 * okhttp3.FormBody of okhttp 3.14.9.
 */
package f;

import java.util.ArrayList;
import java.util.List;

public class r {
    public okhttp3.FormBody body;

    /** Takes names and values already form-encoded. */
    public r(List<String> encodedNames, List<String> encodedValues) {
        okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();
        for (int i = 0; i < encodedNames.size(); i++) {
            builder.addEncoded(encodedNames.get(i), encodedValues.get(i));
        }
        body = builder.build();
    }

    /** FormBody.Builder: a and b hold the encoded names and values. */
    public static class a_2 {
        public List<String> a = new ArrayList<>();
        public List<String> b = new ArrayList<>();

        /** add */
        public a_2 a(String name, String value) {
            okhttp3.FormBody form = new okhttp3.FormBody.Builder().add(name, value).build();
            a.add(form.encodedName(0));
            b.add(form.encodedValue(0));
            return this;
        }
    }
}
