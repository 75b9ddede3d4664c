/*
 * Stand-in for c.l.a.j, the shrunk FragmentManager: a(String) = findFragmentByTag,
 * a() = beginTransaction, b() = getBackStackEntryCount, f() = popBackStackImmediate.
 * The work is done in c.l.a.k.
 */
package c.l.a;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class j extends FragmentManager {

    public Fragment a(String tag) {
        return findFragmentByTag(tag);
    }

    public abstract r a();

    public abstract int b();

    public abstract boolean f();
}
