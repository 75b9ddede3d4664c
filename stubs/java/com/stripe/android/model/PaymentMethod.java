/*
 * Stand-in for com.stripe.android.model.PaymentMethod: a created payment method, known by its id.
 */
package com.stripe.android.model;

public class PaymentMethod {

    public String id;

    public PaymentMethod(String id) {
        this.id = id;
    }

    public boolean isValid() {
        return id != null;
    }
}
