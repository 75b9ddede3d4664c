/*
 * Stand-in for androidx.lifecycle.LiveData (the real one ships only in an AAR): observers added
 * forever, values set on the main thread (postValue hands over to the main Looper), a value that
 * is already set is delivered to a new observer at once, onActive/onInactive on the first/last
 * observer.
 */
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();
    private final Map<Observer<? super T>, Integer> observers = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Object data = NOT_SET;
    private int version = -1;

    public void observeForever(Observer<? super T> observer) {
        boolean first;
        synchronized (observers) {
            if (observers.containsKey(observer)) {
                return;
            }
            first = observers.isEmpty();
            observers.put(observer, -1);
        }
        if (first) {
            onActive();
        }
        dispatch(observer);
    }

    public void removeObserver(Observer<? super T> observer) {
        boolean last;
        synchronized (observers) {
            last = observers.remove(observer) != null && observers.isEmpty();
        }
        if (last) {
            onInactive();
        }
    }

    public void postValue(final T value) {
        // Every post is delivered in turn; AndroidX keeps only the latest value posted before the
        // main thread runs, so earlier ones are dropped.
        mainHandler.post(() -> setValue(value));
    }

    protected void setValue(T value) {
        // No thread check here; AndroidX throws IllegalStateException when setValue is called off
        // the main thread.
        data = value;
        version++;
        ArrayList<Observer<? super T>> current;
        synchronized (observers) {
            current = new ArrayList<>(observers.keySet());
        }
        for (Observer<? super T> observer : current) {
            dispatch(observer);
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Observer<? super T> observer) {
        synchronized (observers) {
            Integer seen = observers.get(observer);
            if (data == NOT_SET || seen == null || seen >= version) {
                return;
            }
            observers.put(observer, version);
        }
        observer.onChanged((T) data);
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        return data == NOT_SET ? null : (T) data;
    }

    public boolean hasActiveObservers() {
        synchronized (observers) {
            return !observers.isEmpty();
        }
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
