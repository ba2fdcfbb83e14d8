/*
 * TextWatcher that sits on one EditText and moves focus to another field once the typed text
 * reaches a fixed count. Only afterTextChanged acts; the other two callbacks are empty.
 */
package com.torsania.khenshin.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Moves focus to the next field once the watched one holds exactly length characters.
 */
public class FocusChanger implements TextWatcher {
    private final EditText next;
    private final int length;

    public FocusChanger(EditText next, int length) {
        this.next = next;
        this.length = length;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The test is equality, not at-least. With length 4, typing the fourth digit moves focus,
        // and deleting back to three then retyping moves it again. A paste that jumps from 2 to 6
        // characters never moves it.
        if (s.length() == length) {
            next.requestFocus();
        }
    }
}
