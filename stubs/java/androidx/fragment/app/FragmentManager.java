/*
 * Stand-in for androidx.fragment.app.FragmentManager. The work is done in FragmentManagerImpl.
 */
package androidx.fragment.app;

public abstract class FragmentManager {

    public abstract Fragment findFragmentByTag(String tag);

    public abstract FragmentTransaction beginTransaction();

    public abstract int getBackStackEntryCount();

    public abstract boolean popBackStackImmediate();
}
