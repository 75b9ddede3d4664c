/*
 * Shows the store catalog and runs checkout and payment through a ViewFlipper. Page 0 is the
 * catalog list, page 1 is the payment page, and page 2 appears when no device serial number or
 * product id is known. Those two values are read again from the FilterStateFragment tagged
 * "STATE_FRAG" each time they are needed. onResume builds a CatalogClient once and requests the
 * catalog behind a progress dialog. The checkout button sends the checked items to
 * requestAddToCart, and the payment button builds a PaymentProcessor and starts payment for
 * cardIndex. onActivityResult hands the authentication result to Stripe, and outcomes are shown
 * through showPaymentResult.
 */
package app.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.checkout.CatalogClient;
import app.checkout.CatalogContract;
import app.checkout.CheckoutListener;
import app.cloud.CloudClient;
import app.payment.PaymentIntentCallback;
import app.payment.PaymentProcessor;
import app.session.TokenStore;

import com.zentedex.mobileapi.payment.OcelotCheckoutWidget;
import com.zentedex.ocelotapidemo.ObviousDemoActivity;
import com.ocelot.ocelotapidemo.R;
import com.stripe.android.Stripe;

import java.util.ArrayList;

/**
 * Initial fragment used to display store items
 */

public class StoreFragment extends Fragment implements CheckoutListener, CatalogContract, ObviousDemoActivity.BackHandler  {

    /**
     * Assigned at the end of onCreateView. onResume, the click handlers and consumeBack all read
     * it, so they depend on onCreateView having completed.
     */
    public View        rootView        = null;

    /**
     * Only one progress dialog is tracked at a time.
     */
    public ProgressDialog progressDialog = null;

    public CatalogClient  checkout = null;
    public CatalogAdapter catalogAdapter = null;

    /**
     * Replaced on every payment click; onActivityResult always works with the latest one.
     */
    public PaymentProcessor paymentRequest = null;

    /**
     * -1 means no card index. Starting a payment and handling an activity result are both skipped
     * while it is -1.
     */
    public int cardIndex = -1;

    /**
     * Filled from the list on each checkout click; keys are adapter positions.
     */
    public SparseBooleanArray checkedPositions = null;


    /**
     * Dismisses the progress dialog if one is showing
     */
    public final void dismissProgressDialog() {

        // Nulling the field makes later calls do nothing until a new dialog is shown.
        if ( null != progressDialog ) {

            progressDialog.dismiss();
            progressDialog  = null;
        }
    }


    public void notifyPaymentFailed() {

        // Dialogs must be shown on the UI thread. If the fragment has no activity, the failure
        // notice is dropped.
        Activity activity   = getActivity();
        if ( null != activity )
            activity.runOnUiThread( new Runnable() {

                @Override
                public void run() {
                    // Any status other than 0 selects the failure message, so -1 here means
                    // failed.
                    showPaymentResult( StoreFragment.this, -1 );
                }
            } );
    }


    public static void showPaymentResult( StoreFragment fragment, int status ) {

        fragment.dismissProgressDialog();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(fragment.getContext());
        alertBuilder.setTitle(R.string.obvious_feature_status_title);
        alertBuilder.setCancelable(true);
        // Only a successful result attaches StoreDismissListener, so only the success dialog leads
        // back to the home item.
        if ( 0 == status ) {

            alertBuilder.setMessage(R.string.obvious_payment_status_complete);
            alertBuilder.setOnDismissListener( new StoreDismissListener( fragment ));
        }
        else {
            alertBuilder.setMessage(R.string.obvious_payment_status_failed);
        }
        alertBuilder.show();
    }



    @Override
    public void onResume() {
        super.onResume();

        String serialNumber   = null;
        String productId    = null;

        // If either the serial number or the product id is missing, page 2 is shown and the method
        // returns before any catalog request.
        FragmentManager fragmentManager = getFragmentManager();
        if ( null != fragmentManager ) {

            Fragment fragment = fragmentManager.findFragmentByTag( "STATE_FRAG" );
            if ( fragment instanceof FilterStateFragment ) {

                FilterStateFragment stateFragment = (FilterStateFragment) fragment;

                serialNumber  = stateFragment.serialNumber;
                productId   = stateFragment.productId;
            }
        }

        ViewFlipper storeFlipper    =
                (ViewFlipper) rootView.findViewById( R.id.store_flipper );

        if ( null != storeFlipper ) {

            // Left-moving animations are used for forward moves; consumeBack switches to
            // right-moving ones.
            storeFlipper.setInAnimation( getContext(), R.anim.transition_in_left );
            storeFlipper.setOutAnimation( getContext(), R.anim.transition_out_left );

            if ( null == serialNumber || null == productId ) {

                storeFlipper.setDisplayedChild( 2 );
                return;
            }

            storeFlipper.setDisplayedChild( 0 );

            ListView catalogView = (ListView) storeFlipper.findViewById(R.id.cataloglist);
            if ( null != catalogView ) {

                // The adapter is created once and reused across resumes. clearChoices drops the
                // checks left over from an earlier visit.
                if ( null == catalogAdapter && null != getContext() ) {

                    catalogAdapter = new CatalogAdapter( getContext(),
                            R.layout.activity_obvious_catalog_item );
                }

                catalogView.setAdapter( catalogAdapter );
                catalogView.clearChoices();
                catalogView.setOnItemClickListener( new CatalogItemClickListener( this ) );
            }

            // Any earlier dialog is closed first, so a repeated resume leaves no dialog behind.
            dismissProgressDialog();

            progressDialog  =
                    ProgressDialog.show ( this.getContext(), (String) null, getString( R.string.obvious_store_connecting ), true, false );
            progressDialog.show();

            if ( null == checkout ) {

                // The client is built once, in the DEMO environment. The session token is copied
                // into both the client and its cloud client, and this fragment receives both its
                // catalog and checkout callbacks.
                checkout    = new CatalogClient( CatalogClient.Environment.DEMO );
                String sessionId = checkout.sessionId = TokenStore.accessToken;
                CloudClient cloudClient = checkout.apiClient;
                if ( null != cloudClient ) {
                    cloudClient.sessionId = sessionId;
                }
                checkout.catalogListener = this;
                checkout.checkoutListener = this;
            }

            // The catalog is requested on every resume, even when the client already exists.
            checkout.requestCatalogList();
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        Log.d( StoreFragment.class.getSimpleName(), "-- Payment Authentication Result -- onActivityResult()");

        // Results are ignored unless a payment processor exists and a card index is set.
        if ( null != paymentRequest && -1 != cardIndex) {

            // The result goes to Stripe only when the processor's productId equals cardIndex. Any
            // mismatch, including the -1 set on each payment click, reports a failure instead.
            if ( paymentRequest.productId == cardIndex ) {

                paymentRequest.stripe.onPaymentResult( requestCode, data, new PaymentIntentCallback( paymentRequest ) );
            }
            else {

                CheckoutListener listener = paymentRequest.failureHandler;
                if ( null != listener ) {
                    ((StoreFragment) listener).notifyPaymentFailed();
                }
            }
        }
    }



    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)    {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View innerView  = inflater.inflate( R.layout.activity_obvious_store,
                container, false );
        if ( null == innerView )
            return null;

        Button checkoutButton   = (Button) innerView.findViewById( R.id.checkoutbutton );
        if ( null != checkoutButton ) {

            checkoutButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ViewFlipper storeFlipper    =
                            (ViewFlipper) rootView.findViewById( R.id.store_flipper );
                    if ( null != storeFlipper ) {

                        // Checkout acts only while the catalog page is displayed.
                        if ( storeFlipper.getDisplayedChild() == 0 ) {
                            String serialNumber       = null;
                            String productId    = null;
                            long[] itemIds  = null;

                            FragmentManager fragmentManager = getFragmentManager();
                            if ( null != fragmentManager ) {

                                Fragment fragment = fragmentManager.findFragmentByTag( "STATE_FRAG" );
                                if ( fragment instanceof FilterStateFragment ) {

                                    FilterStateFragment stateFragment = (FilterStateFragment) fragment;

                                    serialNumber  = stateFragment.serialNumber;
                                    productId   = stateFragment.productId;
                                }
                            }

                            if ( null != serialNumber && null != productId )  {
                                // Cleared on each click, so a click with nothing checked does not
                                // reuse an earlier selection.
                                checkedPositions    = null;
                                ListView catalogView    = (ListView) storeFlipper.findViewById(R.id.cataloglist);
                                if ( null != catalogView && 0 < catalogView.getCheckedItemCount() ) {
                                    // getCheckedItemIds returns adapter ids, which depends on
                                    // CatalogAdapter reporting stable ids.
                                    itemIds = catalogView.getCheckedItemIds();
                                    checkedPositions    = catalogView.getCheckedItemPositions();
                                }
                                else {
                                    d.b.a.a.c.l.r.a( R.string.obvious_dialog_noitemstitle,
                                            R.string.obvious_dialog_noitemsmessage,
                                            getContext()  );
                                }
                                // itemIds only shows that something was checked; the items
                                // themselves are collected from checkedPositions.
                                if ( null != checkout && null != itemIds ) {

                                    ArrayList<CatalogContract.CatalogItem> buyingItems = new ArrayList<>();
                                    // The sparse array can hold false entries for positions that
                                    // were unchecked, so valueAt filters them; for example,
                                    // {0:true, 3:false, 5:true} buys the items at positions 0 and
                                    // 5.
                                    for ( int i = 0; i < checkedPositions.size(); i++ ) {

                                        if ( checkedPositions.valueAt(i) ) {

                                            buyingItems.add( catalogAdapter.getItem( checkedPositions.keyAt( i ) ) );
                                        }
                                    }

                                    checkout.requestAddToCart( buyingItems, serialNumber, productId );
                                }

                                OcelotCheckoutWidget cartWidget =
                                        (OcelotCheckoutWidget) storeFlipper.findViewById(R.id.cartcard);
                                // The cart widget is cleared after every checkout attempt that had
                                // a serial number and product id, even when nothing was added.
                                cartWidget.clear();
                            }
                            else {
                                d.b.a.a.c.l.r.a( R.string.obvious_dialog_noserialtitle,
                                        R.string.obvious_dialog_noserialmessage,
                                        getContext()  );
                            }
                        }
                    }
                }
            });
        }

        Button paymentButton   = (Button) innerView.findViewById( R.id.paymentbutton );
        if ( null != paymentButton ) {

            paymentButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ViewFlipper storeFlipper    =
                            (ViewFlipper) rootView.findViewById( R.id.store_flipper );
                    if ( null != storeFlipper &&
                            storeFlipper.getDisplayedChild() == 1 ) {

                        if ( null != getActivity() ) {

                            Context applicationContext  = getActivity().getApplicationContext();
                            // A new processor is created for each click, which replaces any
                            // earlier request.
                            paymentRequest = new PaymentProcessor( checkout, StoreFragment.this );

                            paymentRequest.stripe  = new Stripe( applicationContext.getApplicationContext(), "pk_test_YOUR_PUBLISHABLE_KEY" );

                            OcelotCheckoutWidget cartWidget =
                                    (OcelotCheckoutWidget) storeFlipper.findViewById(R.id.cartcard);

                            // Reset the state of any previous payment
                            paymentRequest.productId     = -1;
                            paymentRequest.paymentMethod  = null;

                            // Card details count as valid only when the widget exists and returns
                            // a card.
                            boolean cardinfoValid   = null != cartWidget &&
                                    null != cartWidget.getCard();
                            if ( cardinfoValid ) {

                                Activity activity = getActivity();
                                if ( null != activity ) {

                                    // The soft keyboard is hidden so it does not cover the
                                    // progress dialog; this is done only when some view has focus.
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    if ( null != imm && activity.getCurrentFocus() != null ) {

                                        imm.hideSoftInputFromWindow( activity.getCurrentFocus().getWindowToken(), 0 );
                                    }
                                }

                                progressDialog  =
                                        ProgressDialog.show ( StoreFragment.this.getContext(), (String) null, getString( R.string.obvious_payment_processing ), true, false );
                                progressDialog.show();

                                // Payment needs a client and a card index. Without them, the
                                // dialog is closed and the flow falls through to the invalid-card
                                // toast.
                                if ( null != checkout && -1 != cardIndex ) {

                                    FragmentManager fragmentManager = getFragmentManager();
                                    String serialNumber   = null;
                                    String productId    = null;
                                    if ( null != fragmentManager ) {

                                        Fragment fragment = fragmentManager.findFragmentByTag( "STATE_FRAG" );
                                        if ( fragment instanceof FilterStateFragment ) {

                                            FilterStateFragment stateFragment = (FilterStateFragment) fragment;

                                            serialNumber  = stateFragment.serialNumber;
                                            productId   = stateFragment.productId;
                                        }
                                    }

                                    if ( null == productId ) {
                                        // If no product id comes from the state fragment, the one
                                        // in TokenStore is used; serialNumber may still be null
                                        // here.
                                        productId = TokenStore.productId;
                                    }

                                    paymentRequest.startPayment( cartWidget, cardIndex, serialNumber, productId );

                                    cartWidget.clear();

                                    // Returning here keeps the invalid-card toast from showing
                                    // after a payment has started.
                                    return;
                                }

                                dismissProgressDialog();
                            }

                            // Reached when the card details are missing or payment could not
                            // start.
                            Toast.makeText( StoreFragment.this.getContext(), R.string.obvious_payment_invalidcard, Toast.LENGTH_SHORT ).show();
                        }
                    }
                }
            } );
        }

        rootView    = innerView;

        return rootView;
    }



    @Override
    public boolean consumeBack() {

        ViewFlipper storeFlipper    =
                (ViewFlipper) rootView.findViewById( R.id.store_flipper );

        if ( null != storeFlipper ) {
            // Back is consumed only on page 1, which returns to the catalog with right-moving
            // animations. Returning false lets the activity handle back everywhere else.
            if ( storeFlipper.getDisplayedChild() == 1 ) {

                storeFlipper.setInAnimation(getContext(), R.anim.transition_in_right);
                storeFlipper.setOutAnimation(getContext(), R.anim.transition_out_right);
                storeFlipper.showPrevious();
                return true;
            }
        }

        return false;
    }
}
