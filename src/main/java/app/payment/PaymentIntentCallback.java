/*
 * Receives the result of a Stripe payment intent request for a PaymentProcessor and routes it to
 * one of the processor's handlers. On success with a successHandler present, the intent id goes to
 * requestPayment with the stored productId. With no successHandler, or on error, failureHandler is
 * cast to StoreFragment and told the payment failed, so it must be a StoreFragment.
 */
package app.payment;

import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.model.PaymentIntent;

import app.login.StoreFragment;

public class PaymentIntentCallback implements ApiResultCallback<PaymentIntentResult> {

    public final PaymentProcessor flow;

    @Override
    public void onSuccess(PaymentIntentResult result) {
        String methodTag = flow.getClass().getSimpleName();

        if (flow.successHandler != null) {
            PaymentIntent paymentIntent = result.getIntent();

            // hand the confirmed intent's id on for the current product
            flow.successHandler.requestPayment(flow.productId, paymentIntent.getId());
        }else{
            // nobody to hand the result to; report the payment as failed
            ((StoreFragment) flow.failureHandler).notifyPaymentFailed();
        }
    }

    @Override
    public void onError(Exception e) {
        String methodTag = flow.getClass().getSimpleName();

        ((StoreFragment) flow.failureHandler).notifyPaymentFailed();
    }

    public PaymentIntentCallback(PaymentProcessor flow) {
        super();
        this.flow = flow;
    }
}
