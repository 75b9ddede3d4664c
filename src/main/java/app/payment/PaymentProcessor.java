package app.payment;

import com.zentedex.mobileapi.payment.OcelotCheckoutWidget;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;

import app.checkout.CatalogClient;
import app.checkout.CheckoutListener;
import app.login.StoreFragment;

/**
 * Holds the state of one payment attempt. The callbacks read productId, serialNumber, productKey
 * and paymentMethod from these public fields.
 */
public class PaymentProcessor {
    public PaymentMethod paymentMethod;
    public Stripe stripe;
    /**
     * -1 means no product is in progress.
     */
    public int productId = -1;
    public String serialNumber = null;
    public String productKey = null;

    public CatalogClient successHandler;
    public CheckoutListener failureHandler;

    /**
     * Every call first wipes the previous attempt's product values, so a call without card data
     * never leaves stale ones behind.
     */
    public void startPayment(
            OcelotCheckoutWidget widget,
            int productId,
            String serialNumber,
            String productKey
    ) {

        PaymentMethodCreateParams paymentMethodCreateParams = null;

        // first, ensure we have card data; !null
        if(widget != null && widget.getCard() != null) {
            // convert the object to params
            paymentMethodCreateParams = PaymentMethodCreateParams.create(widget.getCard().toPaymentMethodParamsCard());
        }
        // start with no valid payment assets or queries
        this.productId = -1;
        this.serialNumber = null;
        this.productKey = null;

        // only if the card details are present can we move forward.
        if (paymentMethodCreateParams != null) {

            // We know the product properties now, so hang onto them.
            this.productId = productId;
            this.serialNumber = serialNumber;
            this.productKey = productKey;

            // create a Stripe payment method from the card params
            stripe.createPaymentMethod(paymentMethodCreateParams, new PaymentMethodCallback(this));
        } else {
            // Without card data no Stripe call is made, and the failure is reported at once on the
            // caller's thread.
            paymentMethod = null;
            ((StoreFragment) failureHandler).notifyPaymentFailed();
        }// end of if/else
    }


    public PaymentProcessor(
            CatalogClient successHandler,
            CheckoutListener failureHandler
    ) {

        this.successHandler = successHandler;
        this.failureHandler = failureHandler;
    }
}
