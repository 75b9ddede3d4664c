/* Stand-in for Stripe 3DS2's SDKRuntimeException. */
package com.stripe.android.stripe3ds2.exceptions;

public class SDKRuntimeException extends RuntimeException {

    public SDKRuntimeException(Throwable cause) {
        super(cause);
    }
}
