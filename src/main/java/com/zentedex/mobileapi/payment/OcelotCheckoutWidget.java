/*
 * Card entry view that adds nothing of its own; its three constructors pass straight to Stripe's
 * multiline card widget, so it can be created in code or inflated from layout XML.
 */
package com.zentedex.mobileapi.payment;

import android.content.Context;
import android.util.AttributeSet;

import com.stripe.android.view.CardMultilineWidget;

public class OcelotCheckoutWidget extends CardMultilineWidget {
    public OcelotCheckoutWidget(Context context) {
        super(context);
    }

    public OcelotCheckoutWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OcelotCheckoutWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
