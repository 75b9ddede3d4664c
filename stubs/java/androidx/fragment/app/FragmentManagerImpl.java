/*
 * Stand-in for androidx.fragment.app.FragmentManagerImpl. Transactions and pops change the lists of
 * added fragments and back stack records at once; sync() then takes every fragment to the state
 * it should have: added -> the host's state (view put in its container), kept by a back stack
 * record -> created without a view, otherwise destroyed (mFragmentManager nulled, no longer found
 * by tag).
 * States: 0 none, 1 created (onCreate), 2 view (onCreateView(inflater, container, null)),
 * 3 started, 4 resumed (onResume).
 */
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike AndroidX, no onAttach or onViewCreated is ever called on the fragments.
 */
public class FragmentManagerImpl extends FragmentManager {

    public final FragmentActivity mHost;
    public int mHostState;
    public final ArrayList<Fragment> mAdded = new ArrayList<>();
    public final ArrayList<Fragment> mActive = new ArrayList<>();
    public final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    public final ArrayList<Fragment> mRetained = new ArrayList<>();
    public boolean mSyncing;
    public boolean mSyncAgain;

    public FragmentManagerImpl(FragmentActivity host) {
        mHost = host;
    }

    /** Flags 1 (inclusive) with no name and id pops all, 0 pops the top. */
    public class PopBackStackState {
        public String name;
        public int id;
        public int flags;

        public PopBackStackState(String name, int id, int flags) {
            this.name = name;
            this.id = id;
            this.flags = flags;
        }

        public void run() {
            int last;
            if (name == null && id < 0) {
                last = (flags & 1) == 0 ? mBackStack.size() - 1 : 0;
            } else {
                last = mBackStack.size() - 1;
                while (last >= 0 && !(id == last || (name != null && name.equals(mBackStack.get(last).mName)))) {
                    last--;
                }
                if (last < 0) {
                    return;
                }
                // With flag 1 only the entry found is popped, with those above it; AndroidX's
                // inclusive pop also takes the run of entries just below it with the same name or
                // id.
                if ((flags & 1) == 0) {
                    last++;
                }
            }
            while (mBackStack.size() > Math.max(last, 0)) {
                popTop();
            }
        }
    }

    @Override
    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int n = mAdded.size() - 1; n >= 0; n--) {
            if (tag.equals(mAdded.get(n).mTag)) {
                return mAdded.get(n);
            }
        }
        for (Fragment fragment : mActive) {
            if (tag.equals(fragment.mTag)) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    @Override
    public int getBackStackEntryCount() {
        return mBackStack.size();
    }

    @Override
    public boolean popBackStackImmediate() {
        if (mBackStack.isEmpty()) {
            return false;
        }
        popTop();
        sync();
        mHost.invalidateOptionsMenu();
        return true;
    }

    /** Recorded only. */
    public void addRetainedFragment(Fragment fragment) {
        // mRetained is never read, so a retained fragment is destroyed with the activity like any
        // other; AndroidX keeps it across a configuration change.
        if (!mRetained.contains(fragment)) {
            mRetained.add(fragment);
        }
    }

    /** The pop is applied at once; the states follow on the next commit or post. */
    public void enqueueAction(PopBackStackState action, boolean allowStateLoss) {
        // allowStateLoss is ignored and the pop runs before this returns; AndroidX queues the
        // whole pop for the main thread and, without allowStateLoss, throws IllegalStateException
        // once the state is saved.
        action.run();
        new Handler(Looper.getMainLooper()).post(this::sync);
    }

    public int execute(FragmentTransaction record) {
        for (FragmentTransaction.Op op : record.mOps) {
            Fragment fragment = op.fragment;
            if (op.cmd == FragmentTransaction.OP_REMOVE) {
                mAdded.remove(fragment);
                continue;
            }
            if (op.cmd == FragmentTransaction.OP_REPLACE) {
                for (Fragment old : new ArrayList<>(mAdded)) {
                    if (old != fragment && old.mContainerId == op.containerId) {
                        mAdded.remove(old);
                        op.removed.add(old);
                    }
                }
            }
            fragment.mContainerId = op.containerId;
            if (op.tag != null) {
                fragment.mTag = op.tag;
            }
            if (!mAdded.contains(fragment)) {
                mAdded.add(fragment);
            }
            if (!mActive.contains(fragment)) {
                mActive.add(fragment);
            }
        }
        int index = -1;
        if (record.mAddToBackStack) {
            index = mBackStack.size();
            mBackStack.add(record);
        }
        sync();
        mHost.invalidateOptionsMenu();
        return index;
    }

    /** Reverses the top back stack record. */
    public void popTop() {
        FragmentTransaction record = mBackStack.remove(mBackStack.size() - 1);
        for (int n = record.mOps.size() - 1; n >= 0; n--) {
            FragmentTransaction.Op op = record.mOps.get(n);
            if (op.cmd == FragmentTransaction.OP_REMOVE) {
                mAdded.add(op.fragment);
                continue;
            }
            mAdded.remove(op.fragment);
            for (Fragment old : op.removed) {
                mAdded.add(old);
            }
        }
    }

    public void dispatchState(int state) {
        mHostState = state;
        sync();
    }

    public List<Fragment> withViews() {
        ArrayList<Fragment> list = new ArrayList<>();
        for (Fragment fragment : mAdded) {
            if (fragment.mView != null) {
                list.add(fragment);
            }
        }
        return list;
    }

    public boolean onBackStack(Fragment fragment) {
        for (FragmentTransaction record : mBackStack) {
            for (FragmentTransaction.Op op : record.mOps) {
                if (op.fragment == fragment || op.removed.contains(fragment)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int target(Fragment fragment) {
        if (mAdded.contains(fragment)) {
            return mHostState;
        }
        return onBackStack(fragment) ? Math.min(1, mHostState) : 0;
    }

    /** Takes every known fragment to its target state: first all the way down, then up. */
    public void sync() {
        if (mSyncing) {
            mSyncAgain = true;
            return;
        }
        mSyncing = true;
        try {
            do {
                mSyncAgain = false;
                for (Fragment fragment : new ArrayList<>(mActive)) {
                    moveDown(fragment, target(fragment));
                }
                for (Fragment fragment : new ArrayList<>(mAdded)) {
                    moveUp(fragment, target(fragment));
                }
            } while (mSyncAgain);
        } finally {
            mSyncing = false;
        }
    }

    public void moveDown(Fragment fragment, int target) {
        if (fragment.mState == 4 && target < 4) {
            fragment.mState = 3;
            fragment.onPause();
        }
        if (fragment.mState == 3 && target < 3) {
            fragment.mState = 2;
            fragment.onStop();
        }
        if (fragment.mState == 2 && target < 2) {
            fragment.mState = 1;
            View view = fragment.mView;
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            fragment.onDestroyView();
            fragment.mView = null;
        }
        if (fragment.mState == 1 && target < 1) {
            fragment.mState = 0;
            fragment.onDestroy();
            fragment.mFragmentManager = null;
            fragment.mHost = null;
        }
        if (target == 0 && !mAdded.contains(fragment)) {
            mActive.remove(fragment);
        }
    }

    public void moveUp(Fragment fragment, int target) {
        if (fragment.mState == 0 && target > 0) {
            fragment.mState = 1;
            fragment.mFragmentManager = this;
            fragment.mHost = mHost;
            fragment.onCreate(null);
        }
        if (fragment.mState == 1 && target > 1) {
            fragment.mState = 2;
            // onCreateView is called only when there is a container id, and a container that is
            // not found is passed as null with the view left unattached; AndroidX calls
            // onCreateView for every fragment and throws IllegalArgumentException when the id
            // finds no view.
            if (fragment.mContainerId != 0) {
                ViewGroup container = mHost.findViewById(fragment.mContainerId);
                View view = fragment.onCreateView(mHost.getLayoutInflater(), container, null);
                fragment.mView = view;
                if (view != null && container != null) {
                    container.addView(view);
                }
            }
        }
        if (fragment.mState == 2 && target > 2) {
            fragment.mState = 3;
            fragment.onStart();
        }
        if (fragment.mState == 3 && target > 3) {
            fragment.mState = 4;
            fragment.onResume();
        }
    }
}
