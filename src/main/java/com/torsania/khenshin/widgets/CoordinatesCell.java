/*
 * Form cell made of three input boxes whose texts are returned together as a three-element value.
 * Labels and length bounds are set before the view is built and survive recreation through the
 * instance-state Bundle, next to the base cell's state. onCreateView finds the boxes, masks them
 * when secure, chains the first two to the next box with FocusChanger, and on the last cell makes
 * Done on the third box call FormActivity.next(). Validation checks the boxes in order and returns
 * the first error, while addText, backSpace and getFieldView act on whichever box has focus,
 * falling back to the third.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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

public class CoordinatesCell extends AbstractCell {

    private EditText firstCoordinateField;
    private EditText secondCoordinateField;
    private EditText thirdCoordinateField;

    /**
     * Passed, together with the following box, to each FocusChanger built in onCreateView.
     */
    private static final int TEXT_LENGTH = 2;

    /**
     * Created lazily on the first focused onResume and reused on later resumes.
     */
    private Handler uiHandler;
    /**
     * minLength and maxLength each disable their bound in getValidationError when zero or below.
     */
    private int minLength;
    private int maxLength;
    /**
     * setLabels only ever stores arrays of three or more entries, so onCreateView can read indexes
     * 0 to 2.
     */
    private String[] labels;

    @Override
    public View getFieldView() {
        // Returns the focused box, or the third box when neither the first nor the second has
        // focus.
        return getCurrentField();
    }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // super runs first so the base state is restored and the cell is registered with the
            // activity; without a Bundle these fields keep whatever the setters stored.
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                labels = savedInstanceState.getStringArray("labels");
                minLength = savedInstanceState.getInt("minLength");
                maxLength = savedInstanceState.getInt("maxLength");
            }
        }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.coordinates_field, container, false);
        TextView firstCoordinateLabel = (TextView) view.findViewById(R.id.firstCoordinateLabel);
        TextView secondCoordinateLabel = (TextView) view.findViewById(R.id.secondCoordinateLabel);
        TextView thirdCoordinateLabel = (TextView) view.findViewById(R.id.thirdCoordinateLabel);


        // With no labels the layout's own label text is left in place.
        if (labels != null) {
            firstCoordinateLabel.setText(labels[0]);
            secondCoordinateLabel.setText(labels[1]);
            thirdCoordinateLabel.setText(labels[2]);
        }

        firstCoordinateField = (EditText) view.findViewById(R.id.firstCoordinateField);
        secondCoordinateField = (EditText) view.findViewById(R.id.secondCoordinateField);
        thirdCoordinateField = (EditText) view.findViewById(R.id.thirdCoordinateField);
        if (secure) {
            firstCoordinateField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            secondCoordinateField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            thirdCoordinateField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // These calls run whether or not secure is set, so a non-secure cell gets a null
        // transformation and shows plain text.
        firstCoordinateField.setTransformationMethod(secure ? PasswordTransformationMethod.getInstance() : null);
        secondCoordinateField.setTransformationMethod(secure ? PasswordTransformationMethod.getInstance() : null);
        thirdCoordinateField.setTransformationMethod(secure ? PasswordTransformationMethod.getInstance() : null);

        // The third box gets no FocusChanger because no box follows it.
        firstCoordinateField.addTextChangedListener(new FocusChanger(secondCoordinateField, TEXT_LENGTH));
        secondCoordinateField.addTextChangedListener(new FocusChanger(thirdCoordinateField, TEXT_LENGTH));

        // On the last cell the third box shows a Done action that advances the form.
        if (last) {
            thirdCoordinateField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            thirdCoordinateField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
    public void onResume() {
        super.onResume();

        if (focused) {
            // new Handler() binds to the looper of the thread calling onResume, so the posted tap
            // runs on that thread 200 ms later.
            if (uiHandler == null) {
                uiHandler = new Handler();
            }
            // simulate a tap on the first field so that it takes focus
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Down and up events use the current uptime for both down time and event time,
                    // at coordinates 0,0 with no meta state.
                    firstCoordinateField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN,0, 0, 0));
                    firstCoordinateField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_UP,0,0,0));
                }
            }, 200);
        }
    }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // The labels and length bounds are stored before the base state. A null array is
            // saved and restored as null.
            outState.putStringArray("labels", labels);
            outState.putInt("minLength", minLength);
            outState.putInt("maxLength", maxLength);
            super.onSaveInstanceState(outState);
        }

    @Override
    public String[] getValue() {
        // The order matches the boxes first, second, third, and the text is not trimmed here,
        // unlike in validationError.
        return new String[]{
            firstCoordinateField.getText().toString(),
            secondCoordinateField.getText().toString(),
            thirdCoordinateField.getText().toString(),
        };
    }


    /**
     * Calls with fewer than three entries, including an empty varargs call, are ignored and keep
     * the previous labels; entries after the third are stored but unused.
     */
    public void setLabels(String... labels) {
        if (labels.length < 3) {
            return;
        }
        this.labels = labels;
    }

    /**
     * Checks run in order min, max, then empty. With minLength 2 and maxLength 4: length 1 gives
     * the at-least-2 message, 5 gives the at-most-4 message, 3 gives null, and 0 hits the minimum
     * message first; only with minLength 0 does an empty box reach the generic error.
     */
    private String getValidationError(int len) {
        String error;
        if (minLength > 0 && len < minLength) {
            error = getString(R.string.allFieldsMustBeAtLeastNCharacters, minLength);
        } else if (maxLength > 0 && len > maxLength) {
            error = getString(R.string.allFieldsMustBeAtMostNCharacters, maxLength);
        } else if (len == 0) {
            error = getString(R.string.formValidationError);
        } else {
            error = null;
        }

        return error;
    }

    @Override
    public String validationError() {
        // Lengths are measured after trimming, so a box holding only spaces counts as 0; checking
        // stops at the first box that fails.
        String error = getValidationError(firstCoordinateField.getText().toString().trim().length());
        if (error == null) {
            error = getValidationError(secondCoordinateField.getText().toString().trim().length());
        }

        if (error == null) {
            error = getValidationError(thirdCoordinateField.getText().toString().trim().length());
        }
        return error;
    }

    @Override
    public boolean isFocused() {
        return firstCoordinateField.isFocused() || secondCoordinateField.isFocused() || thirdCoordinateField.isFocused();
    }

    @Override
    public void clean() {
        // Only the box that has focus is cleared; the other boxes keep their text.
        if (firstCoordinateField.isFocused()) {
            firstCoordinateField.setText("");
        }
        if (secondCoordinateField.isFocused()) {
            secondCoordinateField.setText("");
        }
        if (thirdCoordinateField.isFocused()) {
            thirdCoordinateField.setText("");
        }
    }

    @Override
    public boolean requestFocus() {
        // Focuses the first empty box in order, or the first box when all three hold text; length
        // counts untrimmed characters, so a space makes a box non-empty.
        if (firstCoordinateField.length() == 0)
            return firstCoordinateField.requestFocus();
        if (secondCoordinateField.length() == 0)
            return secondCoordinateField.requestFocus();
        if (thirdCoordinateField.length() == 0)
            return thirdCoordinateField.requestFocus();

        return firstCoordinateField.requestFocus();
    }

    @Override
    public void addText(CharSequence s) {
        // Text goes to the focused box, or to the third when none of the first two has focus.
        getCurrentField().append(s);
    }

    @Override
    public void backSpace() {
        // Removes the last character whatever the cursor position, then moves the cursor to the
        // end, which also runs when the box is already empty.
        final EditText editText = getCurrentField();
        CharSequence old = editText.getText();
        if (old.length() > 0) {
            editText.setText(old.subSequence(0, old.length() - 1));
        }
        editText.setSelection(editText.getText().length());
    }

    private EditText getCurrentField() {
        if (firstCoordinateField.hasFocus())
            return firstCoordinateField;
        if (secondCoordinateField.hasFocus())
            return secondCoordinateField;
        return thirdCoordinateField;
    }
}
