/*
 * Stand-in for com.stripe.android.view.CardMultilineWidget, the Stripe SDK's card entry view: one
 * card-number field. getCard() gives a Card only for a complete number that passes the Luhn check.
 */
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardMultilineWidget extends LinearLayout {

    public EditText numberField;

    public CardMultilineWidget(Context context) {
        this(context, null);
    }

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardMultilineWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        numberField = new EditText(context);
        numberField.setHint("Card number");
        numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(numberField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Checks only the number's length and Luhn sum; the real widget also needs a valid expiry date
     * and CVC before getCard returns a Card.
     */
    public Card getCard() {
        String digits = numberField.getText().toString().replace(" ", "");
        if (!digits.matches("\\d{13,19}")) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0 ? new Card(digits) : null;
    }

    public void clear() {
        numberField.setText("");
    }

    public void setCardNumber(String number) {
        numberField.setText(number);
    }
}
