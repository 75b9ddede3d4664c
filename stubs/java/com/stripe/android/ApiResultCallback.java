/*
 * Stand-in for com.stripe.android.ApiResultCallback, the Stripe SDK's result callback.
 */
package com.stripe.android;

public interface ApiResultCallback<T> {

    void onSuccess(T result);

    void onError(Exception e);
}
