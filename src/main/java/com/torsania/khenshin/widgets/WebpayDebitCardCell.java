/*
 * Shows a single card number field together with the name of the application's current task, which
 * is read at view creation through the application's interface. The field is prefilled from any
 * saved value, getValue returns its text as a one-element array, and validation always passes.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.khenshin.KhenshinApplication;
import com.torsania.khenshin.KhenshinInterface;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Task;

public class WebpayDebitCardCell extends AbstractCell {

    private EditText cardNumberEditText;
    /**
     * Label that displays the current task's name.
     */
    private TextView emitter;
    @Override
    public View getFieldView() {
        if (cardNumberEditText.isFocused())
            return cardNumberEditText;
        return null;
    }

    //region Fragment lifecycle methods
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.webpay_debitcard_field, container, false);
        
        // The debit layout reuses the creditcard_number id for its card field.
        cardNumberEditText = (EditText) view.findViewById(R.id.creditcard_number);

        if (getSavedValue() != null) {
            cardNumberEditText.append(getSavedValue());
        }

        // The application context must be a KhenshinApplication, and a current task must exist,
        // because its name fills the emitter label.
        final KhenshinInterface khenshinInterface = ((KhenshinApplication) getContext().getApplicationContext()).getKhenshin();
        final Task task = khenshinInterface.getCurrentTask();

        emitter = (TextView) view.findViewById(R.id.webpay_emitter);
        emitter.setText(task.name);

        return view;
    }
    
    private String twoDigits(int i) {
        if (i < 10) {
            return "0" + i;
        } else {
            return i + "";
        }
    }
    //endregion

    //region Getters and setters
    @Override
    public String[] getValue() {
        String[] values = new String[1];
        values[0] = cardNumberEditText.getText().toString();
        return values;
    }
    //endregion

    //region AbstractCell overriden methods
    @Override
    public String validationError() {
        // No checks are made on the card number; it is always reported valid.
        return null;
    }
    
    @Override
    public boolean isFocused() {
        return cardNumberEditText.isFocused();
    }
    
    @Override
    public void clean() {
        cardNumberEditText.setText("");
    }
    
    @Override
    public boolean requestFocus() {
        return cardNumberEditText.requestFocus();
    }

    /**
     * Text and backspace requests from outside are ignored by this cell.
     */
    @Override
    public void addText(CharSequence text) {
    }

    @Override
    public void backSpace() {
    }
    //endregion

}
