/*
 * Checks the custom keyboard on a payment form under Robolectric by feeding key codes straight to
 * the keyboard view's action listener and reading the focused field's text. loginForm runs before
 * each test and stores the form, the view and the first two fields, which press and the assertions
 * rely on.
 */
package com.torsania.khenshin.widgets;

import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.torsania.example.ExampleApplication;
import com.torsania.example.ExampleHost;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.activities.AutomataFormActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.List;

import com.torsania.khenshin.Runs;

import static com.torsania.khenshin.Runs.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, shadows = ExampleHost.BankPage.class)
public class KhenshinKeyboardTest extends Runs {
    private static final char SEP = Util.getDecimalSeparator();
    private ExampleHost host;
    private AutomataFormActivity form;
    private KhenshinKeyboardView view;
    private EditText rut;
    private EditText password;

    @Before
    public void loginForm() {
        host = new ExampleHost().start(new Intent().putExtra(KhenshinConstants.EXTRA_PAYMENT_ID, "pay-web"));
        form = form(host, AutomataFormActivity.class);
        view = (KhenshinKeyboardView) form.findViewById(R.id.rutkeyboardview);
        List<EditText> fields = fields(form);
        rut = fields.get(0);
        password = fields.get(1);
    }

    /** Presses the keys (chars, or key codes) as the keyboard view reports them; returns the focused field's text. */
    private String press(Object... keys) throws Exception {
        // getOnKeyboardActionListener is protected in KeyboardView, hence the reflective lookup.
        Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        m.setAccessible(true);
        KeyboardView.OnKeyboardActionListener l = (KeyboardView.OnKeyboardActionListener) m.invoke(view);
        // The conditional unboxes both branches to int, so '1' is sent as its character code 49.
        for (Object k : keys) l.onKey(k instanceof Character ? (Character) k : (Integer) k, null);
        return ((EditText) form.getWindow().getCurrentFocus()).getText().toString();
    }

    @Test
    public void rutFieldTypesOnTheKeyboardAndDoneMovesOn() throws Exception {
        assertTrue(rut.hasFocus());
        assertTrue(until(host, () -> view.getVisibility() == View.VISIBLE));
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, form.getWindow().getAttributes().softInputMode);
        assertEquals("12" + SEP + "5", press('1', '2', 8000, '5'));
        // Index 2 sits between the 2 and the separator, so -5 (Keyboard.KEYCODE_DELETE) removes
        // the 2, and the K then lands at index 1.
        rut.setSelection(2);
        assertEquals("1" + SEP + "5", press(-5));
        assertEquals("1K" + SEP + "5", press('K'));
        // -3 is Keyboard.KEYCODE_CANCEL and empties the field.
        assertEquals("", press(-3));
        press('7', 7001, '2', 7004);
        assertEquals("3", rut.getText().toString());
        // -4 (Keyboard.KEYCODE_DONE) must move focus to the password field.
        press(-4);
        assertTrue(password.hasFocus());
    }

    @Test
    public void operatorsKeepATruncatedRunningTotal() throws Exception {
        // The new keyboard is not stored; every expected result after it has two decimals, where
        // the other test's result 3 has none.
        new KhenshinKeyboard(form, view, R.xml.rutkeyboard, khenshin(), 2, null, null);
        assertEquals("0" + SEP + "66", press('2', 7001, '3', 7004));
        assertEquals("1" + SEP + "87", press('1', 8000, '2', '5', 7002, '1', 8000, '5', 7004));
        assertEquals("9" + SEP + "00", press('9', 7001, '0', 7004));
        assertEquals("16" + SEP + "00", press('5', 7005, '3', 7002, '2', 7004));
        // Expecting 3.00 rather than an amount built on the 5 shows that -3 drops the pending
        // total as well as the field text.
        assertEquals("3" + SEP + "00", press('5', 7005, -3, '3', 7004));
        press('8', 7003, '1', '0', 7006);
        assertTrue(password.hasFocus());
        // Read from rut directly because 7006 has moved focus, so press returned the password
        // field's text.
        assertEquals("-2" + SEP + "00", rut.getText().toString());
    }
}
