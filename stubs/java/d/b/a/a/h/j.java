/* Stand-in for Play services' Task (d.b.a.a.h.j): a(cls) = getResult(cls), throwing the failure. */
package d.b.a.a.h;

public abstract class j<T> {
    public abstract <X extends Throwable> T a(Class<X> exceptionType) throws X;
}
