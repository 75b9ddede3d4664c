/*
 * Stand-in for com.stripe.android.model.PaymentMethodCreateParams: the card data of a payment
 * method to create. create() copies the card number, so clearing the widget afterwards is safe.
 */
package com.stripe.android.model;

public class PaymentMethodCreateParams {

    public final String number;

    public PaymentMethodCreateParams(String number) {
        this.number = number;
    }

    public static PaymentMethodCreateParams create(PaymentMethodCreateParams.Card card) {
        return new PaymentMethodCreateParams(card.number);
    }

    public static class Card {

        public final String number;

        public Card(String number) {
            this.number = number;
        }
    }
}
