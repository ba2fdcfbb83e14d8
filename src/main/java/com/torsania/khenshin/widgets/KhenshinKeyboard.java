/*
 * Turns a KeyboardView into an on-screen calculator keypad that replaces the system soft keyboard
 * for every EditText passed to registerEditText. The constructor loads the key layout and installs
 * a key listener that edits the currently focused field. The registered focus, click and touch
 * listeners show the keypad when a field gains focus and hide it when the field loses focus.
 * Operator keys drive a running total: executeLastOperation applies the pending operator to
 * acumulator and the field's value, writes the result back, and sets clear so the next digit
 * starts a new number. acumulator, lastOperation and clear are shared by all registered fields.
 */
package com.torsania.khenshin.widgets;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.torsania.khenshin.KhenshinInterface;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.Util;

import java.math.BigDecimal;

public class KhenshinKeyboard {

    private static final String TAG = KhenshinKeyboard.class.getSimpleName();
    private final View lowerbar;
    private final ScrollView scrollView;

    private KhenshinKeyboardView keyboardView;
    private KhenshinInterface engine;
    private Activity hostActivity;

    /**
     * Operator codes must stay within the contiguous range 7001..7006 because onKey detects them
     * with a single range test. The numeric order is not the display order: SUBTRACT is 7003,
     * EQUALS 7004 and SUM 7005.
     */
    private static final int CODE_DIVIDE = 7001;
    private static final int CODE_MULTIPLY = 7002;
    private static final int CODE_SUM = 7005;
    private static final int CODE_SUBTRACT = 7003;
    private static final int CODE_EQUALS = 7004;
    private static final int CODE_FINISH = 7006;
    /**
     * onKey handles this code by inserting the separator from Util.getDecimalSeparator(), not by
     * casting the code to a character as it does for digit keys.
     */
    static final int CODE_DECIMAL_SEPARATOR = 8000;

    /**
     * Holds the running total. lastOperation is the operator to apply at the next operator key,
     * and CODE_EQUALS means none is pending. While clear is true a result is on screen, so the
     * next digit or separator replaces the text instead of appending to it.
     */
    private BigDecimal acumulator = BigDecimal.ZERO;
    private int lastOperation = CODE_EQUALS;
    private boolean clear = false;
    private int decimalPlaces;

    /**
     * Worked example: the user types 12 and presses +. Nothing is pending, so the default branch
     * sets acumulator to 12 and the field shows 12; the caller then stores SUM. Typing 5 replaces
     * the text, and pressing = computes 12+5=17. If clear is still set, no new number was typed,
     * so the shown result is not applied again and only the pending operator is reset.
     */
    private void executeLastOperation(EditText edittext){
        if(!clear) {
            BigDecimal current = getDecimalValue(edittext);
            switch (lastOperation) {
                case CODE_DIVIDE:
                    // A zero divisor becomes one, so for example 8 / 0 leaves the total at 8.
                    if (current.compareTo(BigDecimal.ZERO) == 0) current = BigDecimal.ONE; // IF DIVIDE BY 0
                    // This overload keeps acumulator's scale and truncates. With 2 decimal places,
                    // 10.00 / 3 gives 3.33; with 0 places, 10 / 3 gives 3.
                    acumulator = acumulator.divide(current, BigDecimal.ROUND_DOWN);
                    break;
                case CODE_SUBTRACT:
                    acumulator = acumulator.subtract(current);
                    break;
                case CODE_SUM:
                    acumulator = acumulator.add(current);
                    break;
                case CODE_MULTIPLY:
                    acumulator = acumulator.multiply(current);
                    break;
                default:
                    acumulator = current;
                    break;
            }
            // Results above Double.MAX_VALUE are capped at that value.
            if(acumulator.compareTo(BigDecimal.valueOf(Double.MAX_VALUE)) > 0){
                acumulator = BigDecimal.valueOf(Double.MAX_VALUE);
            }
            // Truncates to the configured places; with 2 places, 3.339 becomes 3.33.
            acumulator = acumulator.setScale(decimalPlaces, BigDecimal.ROUND_DOWN);
            edittext.setText(Util.formatNumber(acumulator, decimalPlaces));
            // Puts the cursor at the end, because the next key inserts at the selection start.
            edittext.setSelection(edittext.getText().toString().length());
            clear = true;
        }
        // Runs whether or not the calculation ran; the caller then overwrites it with the newly
        // pressed operator.
        lastOperation = CODE_EQUALS;
    }

    /**
     * Moves focus to the next view below, but only when that view is an EditText, and asks for a
     * soft input on it. If the old field is registered, its focus-loss listener runs as a result.
     */
    private void nextInput(EditText edittext){
        View focusNew = edittext.focusSearch(View.FOCUS_DOWN);
        if (focusNew != null && focusNew instanceof EditText ) {
            focusNew.requestFocus();
            InputMethodManager imm = (InputMethodManager) hostActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focusNew, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * An empty field counts as zero; any other text is parsed by Util.parse with HALF_UP rounding.
     */
    private BigDecimal getDecimalValue(EditText editText){
        String sValue = editText.getText().toString();
        if(sValue.isEmpty()){
            return BigDecimal.ZERO;
        }else{
            return Util.parse(sValue, BigDecimal.ROUND_HALF_UP);
        }
    }

    /**
     * Loads the key layout, sets the locale decimal separator, turns off key previews, installs
     * the key handler and forces the window's system soft input to stay hidden. host must stay
     * valid for as long as keys are handled, because every key press reads its window focus.
     */
    public KhenshinKeyboard(Activity host, KhenshinKeyboardView kv, int keyboardLayoutResId,
                            KhenshinInterface engine, int decimalPlaces, View lowerbar, ScrollView scrollView){
        this.hostActivity = host;
        this.decimalPlaces = decimalPlaces;
        this.keyboardView = kv;
        this.engine = engine;
        this.lowerbar = lowerbar;
        this.scrollView = scrollView;

        Keyboard mKeyboard = new Keyboard(hostActivity, keyboardLayoutResId);

        keyboardView.setKeyboard(mKeyboard);
        keyboardView.setDecimalSeparator(Util.getDecimalSeparator());
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {

            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // Keys are handled only when the focused view's class is exactly
                // AppCompatEditText; subclasses fail this exact class comparison and are ignored.
                View focusCurrent = hostActivity.getWindow().getCurrentFocus();
                if (focusCurrent == null || focusCurrent.getClass() != AppCompatEditText.class) {
                    return;
                }
                EditText edittext = (EditText) focusCurrent;
                Editable editable = edittext.getText();

                // Gives a 10 ms vibration on every handled key, before the key itself is
                // processed.
                Vibrator vibrator = (Vibrator) hostActivity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(10);
                int start = edittext.getSelectionStart();
                // Cancel resets the whole calculator (total, clear flag and pending operator), not
                // just the text.
                if (primaryCode == Keyboard.KEYCODE_CANCEL) { // clear
                    editable.clear();
                    acumulator = BigDecimal.ZERO;
                    clear = false;
                    lastOperation = CODE_EQUALS;
                } else if (primaryCode == Keyboard.KEYCODE_DELETE) { // BACK
                    // Deletes the character before the cursor; does nothing when the cursor is at
                    // position 0.
                    if (editable != null && start > 0) editable.delete(start - 1, start);
                } else if (primaryCode == Keyboard.KEYCODE_DONE) {
                    nextInput(edittext);
                } else if (primaryCode >= CODE_DIVIDE && primaryCode <= CODE_FINISH) {
                    // Finish moves to the next field and then behaves like equals. When the field
                    // is registered, losing focus may already have completed the pending
                    // operation, in which case the call below finds clear set and only resets the
                    // state.
                    if(primaryCode == CODE_FINISH){
                        nextInput(edittext);
                        primaryCode = CODE_EQUALS;
                    }
                    executeLastOperation(edittext);
                    lastOperation = primaryCode;
                    // Code 0 clears the operator-key highlight; any other operator stays
                    // highlighted while it is pending.
                    if(lastOperation == CODE_EQUALS){
                        keyboardView.setPressedKey(0);
                    }else {
                        keyboardView.setPressedKey(lastOperation);
                    }
                } else if (primaryCode == CODE_DECIMAL_SEPARATOR) {
                    // After a result is shown, a separator starts a fresh number, so the text is
                    // emptied and the insert point moves back to 0.
                    if (clear) {
                        editable.clear();
                        start = 0;
                        clear = false;
                    }
                    editable.insert(start, Character.toString(Util.getDecimalSeparator()));
                } else {
                    if (clear) {
                        editable.clear();
                        start = 0;
                        clear = false;
                    }
                    // Every other code is treated as a character code; for example, a key with
                    // code 55 inserts '7'.
                    editable.insert(start, Character.toString((char) primaryCode));
                }
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void swipeUp() {
            }
        });
        // hide the standard keyboard
        hostActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Hides the system keyboard at once and shows the custom one 300 ms later through
     * engine.postDelayed. It also removes lowerbar's ALIGN_PARENT_BOTTOM rule (a value of 0
     * removes a RelativeLayout rule) so the bar is no longer pinned to the bottom.
     */
    private void showCustomKeyboard(View v) {
        LogWrapper.d(TAG, "SHOW KEYBOARD");
        InputMethodManager imm = (InputMethodManager) hostActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        engine.postDelayed(new Runnable() {
            @Override
            public void run() {
                keyboardView.setVisibility(View.VISIBLE);
                keyboardView.setEnabled(true);
                if(lowerbar != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lowerbar.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                }
            }
        }, 300);
    }

    /**
     * Records the scroll position before hiding the keypad and re-pins lowerbar to the bottom. 400
     * ms later it scrolls to the recorded position plus 160 px; for example, a scrollY of 200 ends
     * at 360.
     */
    private void hideCustomKeyboard() {
        int scroll = 0;
        if(scrollView != null){
            scroll = scrollView.getScrollY();
        }
        keyboardView.setVisibility(View.GONE);
        keyboardView.setEnabled(false);
        if(lowerbar != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lowerbar.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        if(scrollView != null){
            final int finalScroll = scroll;
            engine.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, finalScroll + 160);
                }
            }, 400);
        }
    }

    /**
     * The field gets the custom keypad: gaining focus shows it, and losing focus hides it and
     * completes any pending operator.
     */
    public void registerEditText(final EditText editText) {

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogWrapper.d(TAG, "ONFOCUS "+ hasFocus);
                if(hasFocus) {
                    showCustomKeyboard(v);
                } else {
                    hideCustomKeyboard();
                    if (lastOperation != CODE_EQUALS) {
                        executeLastOperation(editText);
                        keyboardView.setPressedKey(0);
                    }
                }
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWrapper.d(TAG, "CLICK ");
                showCustomKeyboard(v);
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Switching the input type to TYPE_NULL and back stops the system keyboard from
                // opening on this touch. Focus is then requested on the UI thread, which triggers
                // the focus listener above.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    LogWrapper.d(TAG, "TOUCH " + event);
                    EditText edittext = (EditText) v;
                    int inType = edittext.getInputType();       // Backup the input type
                    edittext.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
                    edittext.setInputType(inType);              // Restore the input type
                    // Request focus on the UI thread
                    final EditText finalEdittext = edittext;
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finalEdittext.requestFocus();
                        }
                    });
                }
                // Consumes every touch event, so the field's own touch handling does not run and
                // touches never reach the click listener.
                return true;
            }
        });

        // Adds the no-suggestions flag to the existing input type without replacing it.
        editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Hides the custom keypad and again forces the system keyboard hidden for the window.
     */
    public void hideAllKeyboards() {
        hideCustomKeyboard();
        hostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

}
