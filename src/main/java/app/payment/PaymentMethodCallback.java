/*
 * Receives the result of creating a Stripe payment method and moves the PaymentProcessor's
 * checkout forward. On success the method is stored on the processor. If isValid() returns exactly
 * Boolean.TRUE, requestCheckoutPurchase gets the product id, method id, serial number and product
 * key captured by startPayment; a null or false result counts as invalid. Otherwise, and on error,
 * the stored method is cleared and failure is reported through failureHandler, which must be a
 * StoreFragment.
 */
package app.payment;

import com.stripe.android.ApiResultCallback;
import com.stripe.android.model.PaymentMethod;

import app.login.StoreFragment;

public class PaymentMethodCallback implements ApiResultCallback<PaymentMethod> {
    public final PaymentProcessor flow;

    @Override
    public void onSuccess(PaymentMethod paymentMethod) {
        String methodTag = flow.getClass().getSimpleName();

        flow.paymentMethod = paymentMethod;

        if (Boolean.TRUE.equals(flow.paymentMethod.isValid())) {
            methodTag = flow.getClass().getSimpleName();

            flow.successHandler.requestCheckoutPurchase(flow.productId, flow.paymentMethod.id, flow.serialNumber, flow.productKey);
        } else {
            methodTag = flow.getClass().getSimpleName();

            flow.paymentMethod = null;
            ((StoreFragment) flow.failureHandler).notifyPaymentFailed();
        }
    }

    @Override
    public void onError(Exception e) {
        String methodTag = flow.getClass().getSimpleName();
        methodTag = flow.getClass().getSimpleName();
        String testString = "-- _processPayment -- onError() -- " + e.getMessage();

        flow.paymentMethod = null;
        ((StoreFragment) flow.failureHandler).notifyPaymentFailed();
    }

    public PaymentMethodCallback(PaymentProcessor flow) {
        super();
        this.flow = flow;
    }
}
