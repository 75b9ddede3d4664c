/*
 * Stand-in for c.b.k.o, the shrunk AppCompatDelegate: a(boolean) =
 * setCompatVectorFromResourcesEnabled, nothing to do here.
 */
package c.b.k;

public class o {

    public static void a(boolean enabled) {
    }
}
