/*
 * Client for a store backend that fetches the default catalog, adds items to a cart and runs
 * payment, routing each asynchronous reply back to a StoreFragment. Each request method records a
 * RequestState before sending, and onSuccess and onError, which the CloudClient calls because this
 * class is its ResponseListener, branch on that state to parse the reply and post UI work. Only
 * one state is held, so a reply is read according to the request most recently started. The
 * catalog and checkout listeners must be StoreFragment instances, because both handlers cast them.
 */
package app.checkout;

import app.cloud.CloudClient;
import app.cloud.ResponseListener;
import app.login.CartUpdateRunnable;
import app.login.CatalogUpdater;
import app.login.ClearListRunnable;
import app.login.ResetStoreRunnable;
import app.login.StoreFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogClient implements ResponseListener {

    public enum RequestState {
        CATALOG_LIST, CHECKOUT_CART, CHECKOUT_PAY, NONE
    }

    public enum Environment {
        DEMO, PROD
    }

    /**
     * Set by each request method and reset to NONE once its reply or error is handled; with NONE,
     * both callbacks do nothing.
     */
    public RequestState state;
    public CloudClient apiClient;
    public CatalogContract catalogListener;
    public CheckoutListener checkoutListener;
    /**
     * Copied onto the CloudClient just before each send, so a change takes effect from the next
     * request on.
     */
    public String sessionId;

    /**
     * Only DEMO assigns the client in the first block; for any other value the second block runs
     * because apiClient is still null, so apiClient is set after construction.
     */
    public CatalogClient(Environment environment) {

        state = RequestState.NONE;
        catalogListener = null;
        checkoutListener = null;
        sessionId = null;

        if (environment == Environment.DEMO) {
            apiClient = new CloudClient("https://portal.shop.example/api/v1", this);
        }

        if (apiClient == null) {
            // Configure for the production environment, not demo
            apiClient = new CloudClient("https://portal.shop.example/api/v1", this);
        }

    }

    /**
     * Items are numbered from one: two items with ids 7 and 12 give feature1=7 and feature2=12
     * next to prodid and serialnumber, and an empty list sends no feature keys.
     */
    public void requestAddToCart(ArrayList<CatalogContract.CatalogItem> items, String serialNumber, String prodId) {

        state = RequestState.CHECKOUT_CART;

        if (apiClient != null) {

            HashMap<String, String> attrs = new HashMap<String, String>();

            attrs.put("prodid", prodId);
            attrs.put("serialnumber", serialNumber);

            for (int i = 0; i < items.size(); i++) {
                attrs.put("feature" + String.valueOf(i + 1), String.valueOf(items.get(i).id));
            }

            apiClient.sessionId = sessionId;
            apiClient.sendRequest("POST", apiClient.checkoutCartUrl, attrs, null);

        } else {
            // Reached only if apiClient has been set to null; onError then handles the failure
            // under the CHECKOUT_CART state just set.
            onError("{'status': 'Unable to checkout the catalog items'}");
        }

    }

    /**
     * Sends the cart id and card token to the checkout flow URL; the CHECKOUT_PAY branch of
     * onSuccess handles the reply and may start an extra authentication step.
     */
    public void requestCheckoutPurchase(int cartId, String token, String serialNumber, String prodId) {

        state = RequestState.CHECKOUT_PAY;

        if (apiClient != null) {

            HashMap<String, String> attrs = new HashMap<String, String>();

            attrs.put("prodid", prodId);
            attrs.put("serialnumber", serialNumber);
            attrs.put("cartid", String.valueOf(cartId));
            attrs.put("cardtoken", token);

            apiClient.sessionId = sessionId;
            apiClient.sendRequest("POST", apiClient.checkoutFlowUrl, attrs, null);

        } else {
            onError("{'status': 'Unable to make a checkout purchase request'}");
        }

    }

    /**
     * Posts to the same flow URL as requestCheckoutPurchase, but with a payment id in place of
     * product, serial and token, and shares the CHECKOUT_PAY reply handling.
     */
    public void requestPayment(int cartId, String paymentId) {

        state = RequestState.CHECKOUT_PAY;

        if (apiClient != null) {

            HashMap<String, String> attrs = new HashMap<String, String>();

            attrs.put("paymentid", paymentId);
            attrs.put("cartid", String.valueOf(cartId));

            apiClient.sessionId = sessionId;
            apiClient.sendRequest("POST", apiClient.checkoutFlowUrl, attrs, null);

        } else {
            onError("{'status': 'Unable to make a checkout purchase request'}");
        }

    }

    public void requestCatalogList() {

        state = RequestState.CATALOG_LIST;

        if (apiClient != null) {

            HashMap<String, String> attrs = new HashMap<String, String>();

            // -1 selects the default catalog
            attrs.put("catalogid", "-1");

            apiClient.sessionId = sessionId;
            apiClient.sendRequest("GET", apiClient.storeListingUrl, attrs, null);

        } else {
            onError("{'status': 'Unable to get default catalog'}");
        }

    }

    /**
     * Implementation of the {@link ResponseListener} interface.
     */

    @Override
    public void onError(String message) {

        // There is no case for NONE, so an error with no request pending is ignored; each case
        // resets the state before it notifies the fragment.
        switch (state) {
            case CATALOG_LIST:
                state = RequestState.NONE;
                if (catalogListener != null) {
                    // The list is cleared on the UI thread, and only while the fragment is
                    // attached to an activity.
                    StoreFragment v = (StoreFragment) catalogListener;
                    if (v.getActivity() != null)
                        v.getActivity().runOnUiThread(new ClearListRunnable(v));
                }
                break;
            case CHECKOUT_CART:
                state = RequestState.NONE;
                if (checkoutListener != null) {
                    StoreFragment v = (StoreFragment) checkoutListener;
                    // A failed cart request only resets the fragment's cardIndex to -1, and it
                    // does so on the calling thread.
                    v.cardIndex = -1;
                }
                break;
            case CHECKOUT_PAY:
                state = RequestState.NONE;
                if (checkoutListener != null) {
                    StoreFragment v = (StoreFragment) checkoutListener;
                    v.notifyPaymentFailed();
                }
                break;
        }

    }

    /**
     * A reply that is null or not a JSON object becomes an error for the pending state, so the
     * matching onError branch runs instead.
     */
    @Override
    public void onSuccess(String response) {

        JSONObject r = null;
        if (response != null) {
            try {
                r = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (r == null) {
            onError("{'status': 'Unable to parse request result'}");
            return;
        }

        switch (state) {
            case CATALOG_LIST:


                // Parse the response and display the retrieved items

                ArrayList<CatalogContract.CatalogItem> items = new ArrayList<CatalogContract.CatalogItem>();

                try {

                    // The items array and, for each entry, featurelist, id, sku, name,
                    // description, imageurl, thumbnailurl and itemprice are required; one missing
                    // or mistyped field drops the whole list through the catch below.
                    JSONArray itemArray = r.getJSONArray("items");
                    for (int i = 0; i < itemArray.length(); i++) {

                        JSONObject itemObj = itemArray.getJSONObject(i);
                        JSONArray featureArray = itemObj.getJSONArray("featurelist");

                        ArrayList<Integer> featureIds = new ArrayList<Integer>();
                        for (int j = 0; j < featureArray.length(); j++) {
                            featureIds.add(featureArray.getInt(j));
                        }

                        CatalogContract.CatalogItem item = new CatalogContract.CatalogItem(itemObj.getInt("id"), itemObj.getString("sku"),
                                itemObj.getString("name"), itemObj.getString("description"), itemObj.getString("imageurl"), itemObj.getString("thumbnailurl"),
                                (float) itemObj.getDouble("itemprice"), featureIds);

                        items.add(item);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    onError("{'status': 'Unable to parse request result'}");
                    return;
                }

                // Reset only after every item has parsed, so a parse failure still reaches onError
                // as CATALOG_LIST and clears the list.
                state = RequestState.NONE;

                if (catalogListener != null) {
                    StoreFragment v = (StoreFragment) catalogListener;
                    v.dismissProgressDialog();
                    // The dialog is dismissed on the calling thread, while the adapter update is
                    // posted to the UI thread only when both adapter and activity exist.
                    if ((v.catalogAdapter != null) && (v.getActivity() != null)) {
                        v.getActivity().runOnUiThread(new CatalogUpdater(v, items));
                    }
                }

                break;
            case CHECKOUT_CART:

                // Parsing a checkout result

                try {

                    String status = r.getString("status");
                    // Any status other than "ok" passes the raw response to onError while the
                    // state is still CHECKOUT_CART, so the fragment's cardIndex is reset.
                    if ("ok".equals(status)) {

                        int cartId = r.getInt("cartid");
                        float cartTotal = (float) r.getDouble("total");
                        state = RequestState.NONE;

                        if (checkoutListener != null) {
                            StoreFragment v = (StoreFragment) checkoutListener;
                            if (v.getActivity() != null)
                                v.getActivity().runOnUiThread(new CartUpdateRunnable(v, cartId, cartTotal));
                        }

                    } else
                        onError(response);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing status, cartid or total ends up here with the state unchanged,
                    // which gives the same cardIndex reset.
                    onError("{'status': 'Unable to parse request result'}");
                }

                break;
            case CHECKOUT_PAY:

                // Handling the result of a checkout request

                try {

                    String paymentStatus = r.getString("status");

                    // There are three outcomes: "ok" resets the store on the UI thread,
                    // "requires_action" hands the paymentkey to the fragment's payment
                    // authentication, and any other status goes to onError, which reports the
                    // payment as failed.
                    if ("ok".equals(paymentStatus)) {

                        state = RequestState.NONE;

                        if (checkoutListener != null) {
                            StoreFragment v = (StoreFragment) checkoutListener;
                            if (v.getActivity() != null)
                                v.getActivity().runOnUiThread(new ResetStoreRunnable(v));
                        }

                    } else if ("requires_action".equals(paymentStatus)) {

                        // The payment needs an additional authentication step

                        if (checkoutListener != null) {
                            // The paymentkey is read only when a listener exists; if it is
                            // missing, the JSONException reaches onError with the state still
                            // CHECKOUT_PAY, and the fragment is told the payment failed.
                            String paymentKey = r.getString("paymentkey");
                            StoreFragment v = (StoreFragment) checkoutListener;
                            v.paymentRequest.stripe.authenticatePayment(v, paymentKey);
                        }

                        // Cleared after authentication starts, so a later reply is ignored until
                        // another request sets a state.
                        state = RequestState.NONE;

                    } else {
                        onError(response);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    onError("{'status': 'Unable to parse request result'}");
                }

                break;
        }
    }
}
