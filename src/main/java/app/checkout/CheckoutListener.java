package app.checkout;

/**
 * Marks the receiver of checkout and payment results; every use casts it to StoreFragment.
 */
public interface CheckoutListener {
}
