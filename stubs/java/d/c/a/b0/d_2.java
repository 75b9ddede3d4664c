/* Stand-in for nimbus-jose-jwt's Container (d.c.a.b0.d). */
package d.c.a.b0;

public class d_2<T> extends com.nimbusds.jose.util.Container<T> {

    public d_2(T item) {
        super(item);
    }
}
