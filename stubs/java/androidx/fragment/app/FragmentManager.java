/*
 * Stand-in for androidx.fragment.app.FragmentManager (real name, used by StoreFragment and
 * StoreDismissListener). The work is done in c.l.a.k.
 */
package androidx.fragment.app;

public abstract class FragmentManager {

    public abstract Fragment findFragmentByTag(String tag);
}
