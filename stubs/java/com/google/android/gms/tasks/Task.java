/* Stand-in for Play services' Task: getResult(cls) throws the failure as that type. */
package com.google.android.gms.tasks;

public abstract class Task<T> {
    /**
     * The real Task also has isSuccessful and addOnCompleteListener.
     */
    public abstract <X extends Throwable> T getResult(Class<X> exceptionType) throws X;
}
