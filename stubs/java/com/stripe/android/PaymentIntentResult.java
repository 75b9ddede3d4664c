/*
 * Stand-in for com.stripe.android.PaymentIntentResult: the outcome of a payment authentication.
 */
package com.stripe.android;

import com.stripe.android.model.PaymentIntent;

/**
 * Lacks getOutcome; only the intent is carried.
 */
public class PaymentIntentResult {

    public PaymentIntent intent;

    public PaymentIntentResult(PaymentIntent intent) {
        this.intent = intent;
    }

    public PaymentIntent getIntent() {
        return intent;
    }
}
