/*
 * Stand-in for androidx.lifecycle.Observer (the real one ships only in an AAR).
 */
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
