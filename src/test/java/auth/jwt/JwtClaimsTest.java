/*
 * Checks JwtClaims parsing of a JSON claim set into a claims map with typed values and writing it
 * back with toString. exp seconds become a Date, a single aud string becomes a one-element list,
 * and output keeps the input's claim order, so parse, write and parse again gives an equal object
 * with the same hash. Malformed values either drop the claim or raise ParseException, depending on
 * the claim.
 */
package auth.jwt;

import static org.junit.Assert.*;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class JwtClaimsTest {

    @Test
    public void parseAndWriteBackKeepsClaimsAndOrder() throws Exception {
        JwtClaims c = JwtClaims.parse(
                "{\"sub\":\"u/1\",\"iss\":\"i\",\"aud\":\"a\",\"exp\":1500000000,\"x\":{\"k\":[1,2]}}");
        assertEquals("u/1", c.claims.get("sub"));
        // exp is read as seconds: 1500000000 seconds become the Date at 1500000000000
        // milliseconds.
        assertEquals(new Date(1500000000000L), c.claims.get("exp"));
        assertEquals(Collections.singletonList("a"), c.claims.get("aud"));
        String s = c.toString();
        // The output starts with sub because it came first in the input, so insertion order is
        // kept.
        assertTrue(s, s.startsWith("{\"sub\":"));
        // A one-element aud list is written back as a plain string and exp as seconds again.
        assertTrue(s, s.contains("\"aud\":\"a\"") && s.contains("\"exp\":1500000000"));
        JwtClaims back = JwtClaims.parse(s);
        assertEquals(c, back);
        assertEquals(c.hashCode(), back.hashCode());
    }

    @Test
    public void audForms() throws Exception {
        JwtClaims many = JwtClaims.parse("{\"aud\":[\"a\",\"b\"]}");
        assertEquals(Arrays.asList("a", "b"), many.claims.get("aud"));
        assertEquals("{\"aud\":[\"a\",\"b\"]}", many.toString());
        JwtClaims nul = JwtClaims.parse("{\"aud\":null,\"jti\":\"j\"}");
        // A null aud stays in the map as a key with a null value, but toString leaves it out.
        assertTrue(nul.claims.containsKey("aud"));
        assertNull(nul.claims.get("aud"));
        assertEquals("{\"jti\":\"j\"}", nul.toString());
        // An aud that is a number is dropped without error, while a list holding a number raises
        // ParseException below.
        assertFalse(JwtClaims.parse("{\"aud\":5}").claims.containsKey("aud"));
    }

    @Test
    public void badInputIsParseException() {
        for (String s : new String[] {"{\"iss\":", "{\"aud\":[\"a\",1]}", "{\"exp\":\"soon\"}"}) {
            try {
                JwtClaims.parse(s);
                fail(s);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void stringListClaim() throws Exception {
        JwtClaims c = JwtClaims.parse("{\"r\":[\"x\",\"y\"],\"bad\":[\"x\",2],\"n\":3}");
        assertEquals(Arrays.asList("x", "y"), c.getStringListClaim("r"));
        assertNull(c.getStringListClaim("none"));
        try {
            // The returned list is unmodifiable.
            c.getStringListClaim("r").add("z");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // A list with a non-string element and a plain number both raise ParseException instead of
        // giving null.
        for (String name : new String[] {"bad", "n"}) {
            try {
                c.getStringListClaim(name);
                fail(name);
            } catch (ParseException expected) {
            }
        }
    }
}
