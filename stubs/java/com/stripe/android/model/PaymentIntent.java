/*
 * Stand-in for com.stripe.android.model.PaymentIntent: only its id is used.
 */
package com.stripe.android.model;

public class PaymentIntent {

    public String id;

    public PaymentIntent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
