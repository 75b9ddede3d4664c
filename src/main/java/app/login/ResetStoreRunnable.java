/*
 * Runnable that calls StoreFragment.showPaymentResult for its owning fragment, passing 0.
 */
package app.login;

public class ResetStoreRunnable implements Runnable {
    public final StoreFragment owner;

    public ResetStoreRunnable(StoreFragment fragment) {
        owner = fragment;
    }

    @Override
    public void run() {
        StoreFragment.showPaymentResult(owner, 0);
    }
}
