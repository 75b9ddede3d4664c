/*
 * Fills in the checkout page of the store's ViewFlipper and slides to it. It records the chosen
 * index in the owner's cardIndex and shows the total. It lists each checked catalog item in a name
 * column and a price column, and resets the card widget with a card number from resources. It then
 * sets left-sliding animations and advances the flipper. If the flipper can't be found, nothing
 * changes, not even cardIndex.
 */
package app.login;

import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zentedex.mobileapi.payment.OcelotCheckoutWidget;
import com.ocelot.ocelotapidemo.R;

import app.checkout.CatalogContract;

import java.util.Locale;

public class CartUpdateRunnable implements Runnable {
    public final StoreFragment owner;
    public final int index;
    public final float total;

    public CartUpdateRunnable(StoreFragment fragment, int index, float total) {
        this.owner = fragment;
        this.index = index;
        this.total = total;
    }

    @Override
    public void run() {
        ViewFlipper flipper = owner.rootView.findViewById(R.id.store_flipper);
        if (null == flipper) {
            return;
        }
        owner.cardIndex = index;
        TextView textView = flipper.findViewById(R.id.totalprice);
        if (textView != null) {
            // Two decimals in the device locale: a total of 12.5 shows as 12.50, or as 12,50 where
            // a comma is the decimal separator.
            textView.setText(String.format(Locale.getDefault(), "%1.2f", total));
        }
        TextView labelView = flipper.findViewById(R.id.cartlabel);
        TextView priceView = flipper.findViewById(R.id.cartprice);
        if (labelView != null && priceView != null){
            String label = owner.getString(R.string.obvious_cart_overview);
            // The price column starts with one newline, so the first price sits one line down. It
            // lines up beside the first name when the overview string fills exactly one line.
            String price = "\n";
            if (null != owner.catalogAdapter && null != owner.checkedPositions) {
                // Only entries whose value in checkedPositions is true are listed. Each adds one
                // name line and one matching price line.
                for (int i = 0; i < owner.checkedPositions.size(); i++) {
                    if (owner.checkedPositions.valueAt(i)) {
                        // keyAt(i) is the adapter position of the checked entry. An item the
                        // adapter returns null for is skipped in both columns, which keeps the two
                        // columns aligned.
                        CatalogContract.CatalogItem item = owner.catalogAdapter.getItem(owner.checkedPositions.keyAt(i));
                        if (item != null) {
                            label = label.concat(String.format(Locale.getDefault(),"\t%s\n", item.name));
                            price = price.concat(String.format(Locale.getDefault(),"%1.2f\n", item.price));
                        }
                    }
                }
            }
            labelView.setText(label);
            priceView.setText(price);
        }

        OcelotCheckoutWidget cardWidget = flipper.findViewById(R.id.cartcard);
        if (cardWidget != null) {
            cardWidget.clear();
            cardWidget.setCardNumber(owner.getString(R.string.obvious_fake_credit_card));
        }
        // The animations are set before showNext so that they apply to this transition.
        flipper.setInAnimation(owner.i(), R.anim.transition_in_left);
        flipper.setOutAnimation(owner.i(), R.anim.transition_out_left);

        flipper.showNext();
    }
}
