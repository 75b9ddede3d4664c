/* Stand-in for nimbus-jose-jwt's Algorithm (d.c.a.a): wraps the real one. */
package d.c.a;

public class a_2 {
    public final com.nimbusds.jose.Algorithm real;

    public a_2(com.nimbusds.jose.Algorithm real) {
        this.real = real;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof a_2 && real.equals(((a_2) o).real);
    }

    @Override
    public int hashCode() {
        return real.hashCode();
    }

    @Override
    public String toString() {
        return real.toString();
    }
}
