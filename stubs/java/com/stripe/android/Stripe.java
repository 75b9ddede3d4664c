/*
 * Stand-in for com.stripe.android.Stripe, the Stripe payment SDK's client. No payment service is
 * reached and nothing is billed: it DECLINES by default. Only a test's own call to
 * Stripe.setTestApproval(true) makes it approve card payments and 3-D Secure authentications.
 * Approved payment methods get the id "pm_<last four card digits>_<random>"; the replacement
 * server (stubs/host) decides the checkout from those four digits as Stripe's test cards do.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.UUID;

public class Stripe {

    /** Request code of the payment authentication result, as the real SDK uses. */
    public static final int PAYMENT_REQUEST_CODE = 50000;
    public static final String EXTRA_CLIENT_SECRET = "client_secret";

    private static volatile boolean approving = false;

    /** Test-only switch: true approves payments and authentications, false (default) declines them. */
    public static void setTestApproval(boolean approve) {
        approving = approve;
    }

    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The context and key are ignored; the real client rejects a blank publishable key or a secret
     * key with IllegalArgumentException.
     */
    public Stripe(Context context, String publishableKey) {
    }

    public void createPaymentMethod(PaymentMethodCreateParams params, ApiResultCallback<PaymentMethod> callback) {
        final boolean approved = approving && params != null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (approved) {
                    String last4 = params.number.substring(params.number.length() - 4);
                    callback.onSuccess(new PaymentMethod("pm_" + last4 + "_"
                            + UUID.randomUUID().toString().replace("-", "").substring(0, 16)));
                } else {
                    callback.onError(new Exception("Your card was declined."));
                }
            }
        });
    }

    /** The card holder's authentication: its result comes back through the fragment's onActivityResult. */
    public void authenticatePayment(Fragment fragment, String clientSecret) {
        // No authentication screen is shown; the result goes straight to the fragment on the main
        // looper, whereas the real SDK starts an authentication activity.
        final Intent data = new Intent().putExtra(EXTRA_CLIENT_SECRET, clientSecret);
        final int result = approving ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(PAYMENT_REQUEST_CODE, result, data);
            }
        });
    }

    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) {
            return false;
        }
        String secret = data.getStringExtra(EXTRA_CLIENT_SECRET);
        if (approving && secret != null && secret.contains("_secret_")) {
            // The intent id is the client secret's part before "_secret_", as in Stripe's format.
            callback.onSuccess(new PaymentIntentResult(new PaymentIntent(secret.substring(0, secret.indexOf("_secret_")))));
        } else {
            callback.onError(new Exception("The payment could not be authenticated."));
        }
        return true;
    }
}
