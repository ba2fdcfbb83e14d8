/*
 * Provides a single-line text form cell as a fragment. The setters configure the label, length
 * bounds and email flag before the view exists. onCreateView inflates the layout and applies the
 * hint, the saved text, the input type and the done-key action, and onResume can fake a tap to
 * focus the field. The label and bounds pass through the instance-state bundle, so a recreated
 * fragment keeps them. getValue wraps the text in a one-element array, validationError checks it
 * against the bounds, and the remaining overrides let callers focus, clear, append to or trim the
 * field from outside.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.FormActivity;

public class TextCell extends AbstractCell {

    protected String label;
    protected EditText valueField;
    TextInputLayout textInputLayout;
    /**
     * Layout inflated in onCreateView; it must contain an EditText with id valueField and may
     * contain a TextInputLayout with id valueFieldTextInputLayout.
     */
    int cellResource = R.layout.text_field;
    
    /**
     * Length bounds read by validationError; a value of zero or less turns that bound off.
     */
    private int minLength;
    private int maxLength;
    /**
     * When set before onCreateView, this replaces the field's input type with email-address text.
     */
    private boolean email;

    public boolean isEmail() {
        return email;
    }

    public void setEmail(boolean email) {
        this.email = email;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public View getFieldView() {
        return valueField;
    }
    
    //region Fragment lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a recreated fragment restores the label and length bounds here; on first creation
        // the values given through the setters are kept.
        if (savedInstanceState != null) {
            label = savedInstanceState.getString("label");
            minLength = savedInstanceState.getInt("minLength");
            maxLength = savedInstanceState.getInt("maxLength");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        
        View view = inflater.inflate(cellResource, container, false);
        valueField = (EditText) view.findViewById(R.id.valueField);
        textInputLayout = (TextInputLayout) view.findViewById(R.id.valueFieldTextInputLayout);

        // The TextInputLayout's floating hint is used when the layout has one; otherwise the hint
        // is set directly on the EditText.
        if (label != null) {
            if (textInputLayout != null) {
                textInputLayout.setHint(label);
            } else {
                valueField.setHint(label);
            }
        }

        // Prefills the field with any value the base cell has saved.
        if (getSavedValue() != null) {
            valueField.append(getSavedValue());
        }

        if (email) {
            valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        // This runs after the email branch, so a secure email field ends with text class, email
        // variation and password variation ORed together, and the transformation masks the
        // characters on screen.
        if (secure) {
            valueField.setInputType(valueField.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            valueField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        
        // Only the last cell shows a done key, and pressing it asks the hosting FormActivity to
        // advance; the listener returns true for every action id, so it consumes them all.
        if (last) {
            valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (getActivity() instanceof FormActivity) {
                            ((FormActivity) getActivity()).next();
                        }
                    }
                    return true;
                }
            });
        }
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Auto focus & keyboard open
        if (focused) {
            // A down event followed by an up event at coordinate 0,0 imitates a tap, which gives
            // the field focus and opens the soft keyboard; both events use the current uptime as
            // their down time and event time.
            valueField.dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN,
                0, 0, 0
            ));
            valueField.dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP,
                0, 0, 0
            ));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putString("label", label);
        outState.putInt("minLength", minLength);
        outState.putInt("maxLength", maxLength);
        super.onSaveInstanceState(outState);
    }
    //endregion

    //region Getters and setters
    @Override
    public String[] getValue() {
        return new String[] { valueField.getText().toString() };
    }
    
    public void setLabel(String label) {
        this.label = label;
    }
    //endregion

    //region AbstractCell overriden methods
    @Override
    public String validationError() {
        // Checks run in the order minimum, maximum, then empty, and null means valid. With
        // minLength 3, the text "ab" has length 2 and fails the first check. When a minimum is
        // set, empty text gets the minimum message; with no bounds, empty text reaches the generic
        // error.
        int len = getValue()[0].length();

        if (minLength > 0 && len < minLength)
            return getString(R.string.fieldMustBeAtLeastNCharacters, this.label, minLength+"");

        if (maxLength > 0 && len > maxLength)
            return getString(R.string.fieldMustBeAtMostNCharacters, this.label, maxLength+"");

        if (len == 0)
            return getString(R.string.formValidationError);
        
        return null;
    }
    
    @Override
    public boolean isFocused() {
        return valueField.isFocused();
    }
    
    @Override
    public void clean() {
        valueField.setText("");
    }
    
    @Override
    public boolean requestFocus() {
        return valueField.requestFocus();
    }

    @Override
    public void addText(CharSequence text) {
        valueField.append(text);
    }

    @Override
    public void backSpace() {
        // Removes the last character, if there is one, by rewriting the whole text, then moves the
        // cursor to the end; on empty text only the cursor moves, to position 0.
        CharSequence currentText = valueField.getText();

        if (currentText.length() > 0) {
            valueField.setText(currentText.subSequence(0, currentText.length() - 1));
        }

        valueField.setSelection(valueField.getText().length());
    }
    //endregion
}
