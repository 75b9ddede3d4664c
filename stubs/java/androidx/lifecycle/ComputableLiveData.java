/*
 * Stand-in for androidx.lifecycle.ComputableLiveData: a LiveData (mLiveData) whose value is
 * computed by compute() on the executor when it becomes observed and again after each invalidate()
 * while it is observed.
 */
package androidx.lifecycle;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ComputableLiveData {
    private final Executor executor;
    private final AtomicBoolean invalid = new AtomicBoolean(true);
    private final AtomicBoolean computing = new AtomicBoolean(false);
    public LiveData mLiveData;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            boolean computed;
            do {
                computed = false;
                if (computing.compareAndSet(false, true)) {
                    try {
                        Object value = null;
                        while (invalid.compareAndSet(true, false)) {
                            computed = true;
                            value = compute();
                        }
                        if (computed) {
                            mLiveData.postValue(value);
                        }
                    } finally {
                        computing.set(false);
                    }
                }
            } while (computed && invalid.get());
        }
    };

    public ComputableLiveData(Executor executor) {
        this.executor = executor;
        this.mLiveData = new LiveData() {
            @Override
            protected void onActive() {
                ComputableLiveData.this.executor.execute(refresh);
            }
        };
    }

    public abstract Object compute();

    public void invalidate() {
        // Checked on the calling thread; AndroidX posts this whole check to the main thread.
        boolean active = mLiveData.hasActiveObservers();
        if (invalid.compareAndSet(false, true) && active) {
            executor.execute(refresh);
        }
    }
}
