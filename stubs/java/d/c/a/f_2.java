/* Stand-in for nimbus-jose-jwt's JOSEException (d.c.a.f). */
package d.c.a;

public class f_2 extends com.nimbusds.jose.JOSEException {

    public f_2(String message) {
        super(message);
    }

    public f_2(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
