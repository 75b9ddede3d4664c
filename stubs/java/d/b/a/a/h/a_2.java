/* Stand-in for Play services' OnCompleteListener (d.b.a.a.h.a). */
package d.b.a.a.h;

public interface a_2<T> {
    void a(j<T> task);
}
