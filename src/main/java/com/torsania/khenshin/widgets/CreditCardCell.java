/*
 * Card-payment cell combining a card number box, an expiration box and a CVV box. A saved value in
 * the form number:month:year:cvv prefills the boxes, and every card type the number box reports is
 * passed on to the CVV box through onCardTypeChanged. Validation checks number, then expiration,
 * then CVV and returns the first error. Keyboard input and backspace go to whichever box has focus
 * and do nothing when none does.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.braintreepayments.cardform.utils.CardType;
import com.braintreepayments.cardform.view.CardEditText;
import com.braintreepayments.cardform.view.CvvEditText;
import com.braintreepayments.cardform.view.ErrorEditText;
import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.FormActivity;

public class CreditCardCell extends AbstractCell implements CardEditText.OnCardTypeChangedListener {

    private CardEditText cardEditText;
    private ExpirationDateEditText expirationDateEditText;
    private CvvEditText cvvEditText;

    @Override
    public View getFieldView() {
        // May return null when no box has focus, unlike the coordinates cell.
        return getFocusedField();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.creditcard_field, container, false);

        cardEditText = (CardEditText) view.findViewById(R.id.creditcard_number);
        // Registering this cell makes onCardTypeChanged receive each card type detected from the
        // number.
        cardEditText.setOnCardTypeChangedListener(this);
        cvvEditText = (CvvEditText) view.findViewById(R.id.creditcard_cvv);
        expirationDateEditText = (ExpirationDateEditText) view.findViewById(R.id.creditcard_expiration);
        expirationDateEditText.setActivity(getActivity());

        if (getSavedValue() != null) {
            // saved value format: number:month:year:cvv
            String[] value = getSavedValue().split(":");
            if (value.length == 4) {
                cardEditText.append(value[0]);
                // Month and year are appended one after the other to the same expiration box.
                expirationDateEditText.append(value[1]);
                expirationDateEditText.append(value[2]);
                cvvEditText.append(value[3]);
            }
        }

        if (last) {
            cvvEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            cvvEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE && getActivity() instanceof FormActivity) {
                        ((FormActivity) getActivity()).next();
                    }
                    // The action is consumed for every action id, even when the host is not a
                    // FormActivity.
                    return true;
                }
            });
        }

        return view;
    }

    @Override
    public String[] getValue() {
        // Same order as the saved-value format: number, month, year, cvv.
        return new String[]{
            cardEditText.getText().toString(),
            expirationDateEditText.getMonth(), expirationDateEditText.getYear(),
            cvvEditText.getText().toString()};
    }

    @Override
    public String validationError() {
        // Returns the first failing box's message, or null when all three are valid.
        if (!cardEditText.isValid()) {
            return cardEditText.getErrorMessage();
        }
        if (!expirationDateEditText.isValid()) {
            return expirationDateEditText.getErrorMessage();
        }
        if (!cvvEditText.isValid()) {
            return cvvEditText.getErrorMessage();
        }
        return null;
    }

    @Override
    public boolean isFocused() {
        return cardEditText.isFocused() || expirationDateEditText.isFocused() || cvvEditText.isFocused();
    }

    @Override
    public void clean() {
        // Clears all three boxes, whichever has focus.
        cardEditText.setText("");
        expirationDateEditText.setText("");
        cvvEditText.setText("");
    }

    @Override
    public boolean requestFocus() {
        // Always focuses the card number box, even when it is already filled.
        return cardEditText.requestFocus();
    }

    @Override
    public void addText(CharSequence s) {
        ErrorEditText editText = getFocusedField();
        // Input arriving while no box has focus is dropped.
        if (editText == null)
            return;
        editText.append(s);
    }

    @Override
    public void backSpace() {
        final ErrorEditText editText = getFocusedField();
        if (editText == null)
            return;

        CharSequence old = editText.getText();
        // Removes the last character regardless of cursor position, then moves the cursor to the
        // end.
        if (old.length() > 0) {
            editText.setText(old.subSequence(0, old.length() - 1));
        }
        editText.setSelection(editText.getText().length());
    }

    private ErrorEditText getFocusedField() {
        if (cardEditText.isFocused())
            return cardEditText;
        if (expirationDateEditText.isFocused())
            return expirationDateEditText;
        if (cvvEditText.isFocused())
            return cvvEditText;
        // null tells addText, backSpace and getFieldView that no box has focus.
        return null;
    }

    @Override
    public void onCardTypeChanged(CardType cardType) {
        // The CVV box is told the card type detected from the number box.
        cvvEditText.setCardType(cardType);
    }
}
