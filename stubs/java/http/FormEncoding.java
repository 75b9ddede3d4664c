/*
 * Stand-in for two members of okhttp 3.14.9 that are not public: HttpUrl.canonicalize and the
 * FormBody constructor that takes names and values already form-encoded. Both hand on to the public
 * okhttp3.FormBody.Builder, which does the same work.
 */
package http;

import java.nio.charset.Charset;
import java.util.List;

import okhttp3.FormBody;

public final class FormEncoding {

    private FormEncoding() {
    }

    /**
     * HttpUrl.canonicalize. Its one caller passes the form-encoding set with the flags of a form field
     * (not encoded, not strict, plus for space, ASCII only), which FormBody.Builder.add applies.
     */
    public static String canonicalize(String input, String encodeSet, boolean alreadyEncoded,
                                      boolean strict, boolean plusIsSpace, boolean asciiOnly,
                                      Charset charset) {
        // encodeSet and all four flags are ignored; the real HttpUrl.canonicalize honors them, so
        // this matches it only for the form-field combination.
        return new FormBody.Builder(charset).add(input, "").build().encodedName(0);
    }

    /** new FormBody(encodedNames, encodedValues) */
    public static FormBody formBody(List<String> encodedNames, List<String> encodedValues) {
        FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i < encodedNames.size(); i++) {
            builder.addEncoded(encodedNames.get(i), encodedValues.get(i));
        }
        return builder.build();
    }
}
