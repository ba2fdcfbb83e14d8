/*
 * Both methods walk the key objects of the keyboard currently set on the view, change one field on
 * each, then redraw every key. Because of this they must run after setKeyboard, and they act only
 * on that keyboard's keys.
 */
package com.torsania.khenshin.widgets;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * KeyboardView for KhenshinKeyboard: shows the locale's decimal separator on its key and keeps the
 * pending operator key highlighted.
 */
public class KhenshinKeyboardView extends KeyboardView {

    public KhenshinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call after setKeyboard; labels the CODE_DECIMAL_SEPARATOR key with the separator.
     */
    public void setDecimalSeparator(char separator) {
        // Matches on the primary code only (codes[0]), and every key carrying that code gets the
        // new label.
        for (Keyboard.Key key : getKeyboard().getKeys()) {
            if (key.codes[0] == KhenshinKeyboard.CODE_DECIMAL_SEPARATOR) {
                key.label = Character.toString(separator);
            }
        }
        // Redraws all keys so the changed label appears.
        invalidateAllKeys();
    }

    /**
     * Shows only the key with this code as pressed; 0 clears the highlight.
     */
    public void setPressedKey(int code) {
        for (Keyboard.Key key : getKeyboard().getKeys()) {
            // Every key is assigned, not just the match, so the previously highlighted key is
            // cleared. With code 0 the expression is false for all keys.
            key.pressed = code != 0 && key.codes[0] == code;
        }
        invalidateAllKeys();
    }
}
