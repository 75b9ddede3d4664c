/* Stand-in for nimbus-jose-jwt's KeyLengthException (d.c.a.v); the message comes from the real one. */
package d.c.a;

public class v extends f_2 {

    public v(String message) {
        super(message);
    }

    public v(int expectedBits, a_2 alg) {
        super(new com.nimbusds.jose.KeyLengthException(expectedBits, alg.real).getMessage());
    }
}
