/*
 * Stand-in for c.o.b_2, the shrunk androidx.lifecycle.ComputableLiveData: a LiveData (field b) whose
 * value is computed by a() on the executor when it becomes observed and again after each b()
 * (invalidate) while it is observed.
 */
package c.o;

import androidx.lifecycle.LiveData;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class b_2 {
    private final Executor executor;
    private final AtomicBoolean invalid = new AtomicBoolean(true);
    private final AtomicBoolean computing = new AtomicBoolean(false);
    public LiveData b;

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
                            value = a();
                        }
                        if (computed) {
                            b.postValue(value);
                        }
                    } finally {
                        computing.set(false);
                    }
                }
            } while (computed && invalid.get());
        }
    };

    public b_2(Executor executor) {
        this.executor = executor;
        this.b = new LiveData() {
            @Override
            protected void onActive() {
                b_2.this.executor.execute(refresh);
            }
        };
    }

    /** compute */
    public abstract Object a();

    /** invalidate */
    public void b() {
        boolean active = b.hasActiveObservers();
        if (invalid.compareAndSet(false, true) && active) {
            executor.execute(refresh);
        }
    }

    @Override
    public void finalize() {
    }
}
