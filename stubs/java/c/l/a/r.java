/*
 * Stand-in for c.l.a.r, the shrunk fragment transaction (BackStackRecord). a(id, fragment, tag)
 * replaces what the container holds; a(id, fragment, tag, 1) adds; a(String) puts the transaction
 * on the back stack; a() commits, synchronously. Not to be confused with d.b.a.a.c.l.r.
 */
package c.l.a;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class r {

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

    /** mTransition and mReorderingAllowed: stored only. */
    public int f;
    public boolean q;

    public final k mManager;
    public final ArrayList<Op> mOps = new ArrayList<>();
    public boolean mAddToBackStack;
    public String mName;

    public r(k manager) {
        mManager = manager;
    }

    /** replace(containerViewId, fragment, tag). */
    public r a(int containerViewId, Fragment fragment, String tag) {
        return a(containerViewId, fragment, tag, OP_REPLACE);
    }

    /** doAddOp(containerViewId, fragment, tag, opcmd). */
    public r a(int containerViewId, Fragment fragment, String tag, int opcmd) {
        Op op = new Op();
        op.cmd = opcmd;
        op.containerId = containerViewId;
        op.tag = tag;
        op.fragment = fragment;
        mOps.add(op);
        return this;
    }

    public r remove(Fragment fragment) {
        return a(fragment.mContainerId, fragment, null, OP_REMOVE);
    }

    /** addToBackStack(name). */
    public r a(String name) {
        mAddToBackStack = true;
        mName = name;
        return this;
    }

    /** commit: runs at once; returns the back stack index, or -1. */
    public int a() {
        return mManager.execute(this);
    }
}
