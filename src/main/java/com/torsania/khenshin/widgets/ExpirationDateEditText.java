/*
 * Subclass of the card-form library's expiry field that adds only the layout-inflation constructor
 * and a setActivity override that passes straight to the parent.
 */
package com.torsania.khenshin.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

/**
 * The card-form expiry field with setActivity made reachable from CreditCardCell.
 */
public class ExpirationDateEditText extends com.braintreepayments.cardform.view.ExpirationDateEditText {

    /**
     * The (Context, AttributeSet) constructor is the one Android's layout inflation calls, so this
     * view can be declared in XML.
     */
    public ExpirationDateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);
    }
}
