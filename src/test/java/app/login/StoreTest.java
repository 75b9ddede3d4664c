/*
 * Drives the app's Store tab in Robolectric, from a started activity with a remembered login
 * through the catalog, cart and payment pages of the store's ViewFlipper. openStore and tapStore
 * set the shared activity and store fields, so every test calls openStore before any other helper.
 * Helpers find views inside the store fragment's root and read the displayed flipper child, which
 * the tests treat as 0 catalog, 1 cart and 2 select device. Replies land asynchronously, so await
 * repeatedly sleeps and idles the main looper until a condition holds. The payment outcome follows
 * the static Stripe.setTestApproval flag, which declineAgain turns off after each test.
 */
package app.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ocelot.ocelotapidemo.R;
import com.stripe.android.Stripe;
import com.zentedex.mobileapi.payment.OcelotCheckoutWidget;
import com.zentedex.ocelotapidemo.ObviousDemoActivity;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.AppRun;
import app.checkout.CatalogClient;
import app.checkout.Credentials;
import app.session.TokenStore;

/** Store tab from the app's start: catalog (job 12, thumbnails of 25), cart (13), payment (14). */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Both fields are set in openStore and tapStore; store is looked up again by tag on every
     * tapStore, because leaving the tab and coming back can give a new fragment.
     */
    ObviousDemoActivity activity;
    StoreFragment store;

    @After
    public void declineAgain() {
        // The approval flag is static and outlives a test, so one that approved a payment would
        // otherwise make later tests succeed where they expect the default decline.
        Stripe.setTestApproval(false);
    }

    /** Starts with a remembered login, gives the device identity as the home screen does, taps Store. */
    void openStore(boolean identity) throws Exception {
        activity = AppRun.start("member@ocelot.example").get();
        if (identity) {
            ProvisionView home = (ProvisionView) activity.getSupportFragmentManager().findFragmentByTag("HOME_FRAG");
            // The home fragment is given a device identity before Store is opened; settle runs the
            // looper so whatever onCredentials posts is handled first.
            home.onCredentials(new Credentials("004FF56BE1795A14", "17", null, null, null));
            AppRun.settle();
        }
        tapStore();
        if (identity) {
            // Tests pick rows 0 to 3 by index, so they wait for all four catalog rows. Without an
            // identity there is no wait, because the select-device page shows instead.
            await(() -> store.catalogAdapter.getCount() == 4);
        }
    }

    void tapStore() throws Exception {
        activity.findViewById(R.id.navigation_store).performClick();
        AppRun.settle();
        store = (StoreFragment) activity.getSupportFragmentManager().findFragmentByTag("STORE_FRAG");
    }

    static void await(BooleanSupplier done) throws Exception {
        // Checks before each 100 ms sleep, so a condition that already holds returns at once; 100
        // rounds allow about 10 seconds before the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is read once more, so one that turned true during the last idle still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    <T extends android.view.View> T view(int id) {
        // Looks only inside the Store screen's root view, so ids are resolved within that fragment
        // and not the whole activity.
        return store.rootView.findViewById(id);
    }

    int page() {
        return this.<ViewFlipper>view(R.id.store_flipper).getDisplayedChild();
    }

    void click(int id) throws Exception {
        // Idles the looper once and does not sleep, so callers that need a server reply follow
        // this with await.
        store.rootView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the given catalog rows and taps Checkout; the cart page shows once the server answers. */
    void checkout(int... rows) throws Exception {
        ListView list = view(R.id.cataloglist);
        for (int row : rows) {
            // Rows can be checked by index only because the catalog list is in multiple-choice
            // mode, which the first test asserts.
            list.setItemChecked(row, true);
        }
        click(R.id.checkoutbutton);
        await(() -> page() == 1);
    }

    /** Taps Pay and waits for the payment result dialog; returns its message. */
    String pay() throws Exception {
        // Clears dialogs from earlier steps; otherwise a result alert left from a previous payment
        // would satisfy await at once.
        ShadowDialog.reset();
        click(R.id.paymentbutton);
        await(() -> message() != null);
        return message();
    }

    /** The message of the alert showing last (progress dialogs left out). */
    static String message() {
        String message = null;
        // Every shown dialog is visited and the last match overwrites message, so the most
        // recently shown alert wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it has to be left out explicitly or a
            // "connecting" message could be returned.
            if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                message = String.valueOf(shadowOf((AlertDialog) d).getMessage());
            }
        }
        return message;
    }

    String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void catalogFromServerWithThumbnailsAsMultiSelectList() throws Exception {
        openStore(true);
        assertEquals(0, page());
        ListView list = view(R.id.cataloglist);
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        // After the catalog loads, the progress dialog is either never created or no longer
        // showing.
        assertFalse(store.progressDialog != null && store.progressDialog.isShowing());
        // Inflates row 2 straight from the adapter, with no layout pass over the list.
        android.view.View row = list.getAdapter().getView(2, null, list);
        assertEquals("Power meter", ((TextView) row.findViewById(R.id.itemname)).getText().toString());
        ImageView thumb = row.findViewById(R.id.itemthumb);
        // The thumbnail arrives after the row is bound, so the test waits for a bitmap before
        // reading its size.
        await(() -> thumb.getDrawable() instanceof BitmapDrawable);
        assertEquals(16, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth()); // power.png from the server
    }

    @Test
    public void withoutDeviceStoreShowsSelectDevicePage() throws Exception {
        openStore(false);
        // Without a device identity the Store opens on page 2, not the catalog.
        assertEquals(2, page());
    }

    @Test
    public void checkoutShowsCartFromServerAndBackReturnsToCatalog() throws Exception {
        openStore(true);
        click(R.id.checkoutbutton);
        // Checkout with no rows checked shows the no-items alert and stays on the catalog page.
        assertEquals(string(R.string.obvious_dialog_noitemsmessage), message());
        assertEquals(0, page());

        checkout(0, 2);
        // Rows 0 and 2 cost 4.99 and 7.25, so the total is 4.99 + 7.25 = 12.24.
        assertEquals("12.24", this.<TextView>view(R.id.totalprice).getText().toString());
        assertEquals(string(R.string.obvious_cart_overview) + "\tHeart-rate zones\n\tPower meter\n",
                this.<TextView>view(R.id.cartlabel).getText().toString());
        // Prices come one per line after an empty first line, in the same order as the names in
        // the label.
        assertEquals("\n4.99\n7.25\n", this.<TextView>view(R.id.cartprice).getText().toString());
        assertNotNull(this.<OcelotCheckoutWidget>view(R.id.cartcard).getCard());

        // Back on the cart page flips back to the catalog without leaving the tab.
        activity.onBackPressed();
        assertEquals(0, page());
    }

    @Test
    public void declinedByDefaultAndInvalidCard() throws Exception {
        openStore(true);
        checkout(1);
        // No approval was set, so the payment fails by default.
        assertEquals(string(R.string.obvious_payment_status_failed), pay());

        // Pay cleared the card widget: a second tap has no card.
        ShadowDialog.getLatestDialog().dismiss();
        click(R.id.paymentbutton);
        // The second tap shows a toast instead of a dialog, so the toast text is read.
        assertEquals(string(R.string.obvious_payment_invalidcard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void approvedPaymentCompletesAndReturnsHome() throws Exception {
        openStore(true);
        checkout(3);
        // Approval is set after checkout and before Pay; declineAgain turns it off once the test
        // ends.
        Stripe.setTestApproval(true);
        assertEquals(string(R.string.obvious_payment_status_complete), pay());

        ShadowDialog.getLatestDialog().dismiss();
        AppRun.settle();
        // Dismissing the completed-payment dialog selects Home and removes the store fragment, so
        // no fragment is found under its tag any more.
        assertEquals(R.id.navigation_home, activity.bottomNav.getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("HOME_FRAG").getView().isShown());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("STORE_FRAG"));
    }

    @Test
    public void cardThatRequiresAuthenticationPaysAfterSecondCheckoutCall() throws Exception {
        openStore(true);
        checkout(0);
        Stripe.setTestApproval(true);
        // The card widget's number is replaced before Pay, and with approval on the payment still
        // ends complete.
        this.<OcelotCheckoutWidget>view(R.id.cartcard).setCardNumber("4000002500003155");
        assertEquals(string(R.string.obvious_payment_status_complete), pay());
    }

    @Test
    public void serverErrorsFailThePaymentAndEmptyTheCatalog() throws Exception {
        openStore(true);
        checkout(0);
        Stripe.setTestApproval(true);
        this.<OcelotCheckoutWidget>view(R.id.cartcard).setCardNumber("4000000000000002");
        // This card number ends in failure even though approval is on.
        assertEquals(string(R.string.obvious_payment_status_failed), pay());

        // A reply that asks for authentication without the payment key fails the payment too.
        ShadowDialog.getLatestDialog().dismiss();
        // The client is set to the pay step by hand and fed a reply directly, with no server round
        // trip.
        store.checkout.state = CatalogClient.RequestState.CHECKOUT_PAY;
        store.checkout.onSuccess("{'status': 'requires_action'}");
        await(() -> message() != null);
        assertEquals(string(R.string.obvious_payment_status_failed), message());

        // The server forgets the session: back on the Store tab the catalog request fails and the
        // "connecting" dialog closes over an empty list.
        ((Map<?, ?>) System.getProperties().get("backend.server.sessions")).remove(TokenStore.accessToken);
        ShadowDialog.getLatestDialog().dismiss();
        // The first Back leaves the cart for the catalog and the second leaves the Store tab for
        // Home, so tapStore builds the tab anew.
        activity.onBackPressed();
        activity.onBackPressed();
        tapStore();
        // A null progressDialog shows the connecting dialog was closed even though the catalog
        // request failed.
        await(() -> store.progressDialog == null);
        assertEquals(0, store.catalogAdapter.getCount());
    }
}
