/*
 * Stand-in for androidx.fragment.app.FragmentTransaction (as its BackStackRecord): replace puts
 * the fragment in place of what the container holds; doAddOp with OP_ADD adds; addToBackStack puts
 * the transaction on the back stack; commit runs it, synchronously.
 */
package androidx.fragment.app;

import java.util.ArrayList;

public class FragmentTransaction {

    public static final int OP_ADD = 1;
    public static final int OP_REPLACE = 2;
    public static final int OP_REMOVE = 3;

    /** One operation; removed holds what a replace took out, for a pop to put back. */
    public static class Op {
        public int cmd;
        public int containerId;
        public String tag;
        public Fragment fragment;
        public final ArrayList<Fragment> removed = new ArrayList<>();
    }

    /** Stored only. */
    public int mTransition;
    public boolean mReorderingAllowed;

    public final FragmentManagerImpl mManager;
    public final ArrayList<Op> mOps = new ArrayList<>();
    public boolean mAddToBackStack;
    public String mName;

    public FragmentTransaction(FragmentManagerImpl manager) {
        mManager = manager;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        doAddOp(containerViewId, fragment, tag, OP_REPLACE);
        return this;
    }

    public void doAddOp(int containerViewId, Fragment fragment, String tag, int opcmd) {
        Op op = new Op();
        op.cmd = opcmd;
        op.containerId = containerViewId;
        op.tag = tag;
        op.fragment = fragment;
        mOps.add(op);
    }

    public FragmentTransaction remove(Fragment fragment) {
        doAddOp(fragment.mContainerId, fragment, null, OP_REMOVE);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        mName = name;
        return this;
    }

    /** Runs at once; returns the back stack index, or -1. */
    public int commit() {
        // Runs and syncs before returning, like commitNow; AndroidX commit only schedules the
        // transaction on the main thread and throws IllegalStateException once the state is saved.
        return mManager.execute(this);
    }
}
