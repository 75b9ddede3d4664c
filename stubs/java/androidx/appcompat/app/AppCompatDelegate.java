/*
 * Stand-in for androidx.appcompat.app.AppCompatDelegate: setCompatVectorFromResourcesEnabled has
 * nothing to do here.
 */
package androidx.appcompat.app;

public class AppCompatDelegate {

    /**
     * Does nothing; AndroidX records the flag for vector drawables from resources.
     */
    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
    }
}
