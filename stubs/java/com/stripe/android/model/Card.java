/*
 * Stand-in for com.stripe.android.model.Card: the card the widget holds (its number only).
 */
package com.stripe.android.model;

public class Card {

    public final String number;

    public Card(String number) {
        this.number = number;
    }

    public PaymentMethodCreateParams.Card toPaymentMethodParamsCard() {
        return new PaymentMethodCreateParams.Card(number);
    }
}
