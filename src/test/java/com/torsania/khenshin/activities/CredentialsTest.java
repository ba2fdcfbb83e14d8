/*
 * Robolectric tests of remembering form values behind the device credential, with storing enabled
 * and the device reported secure. When the form is sent with the remember box checked, field
 * values are saved under the task's key. A later run asks for the device credential before
 * prefilling them. Tests cover a web automaton form, a script form, a cancelled prompt, an
 * unchecked box that removes saved values, and a bank error after sending that discards them. Runs
 * are driven through the Runs helpers, and the prompt is answered by intercepting the
 * credential-confirmation intent.
 */
package com.torsania.khenshin.activities;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torsania.example.ExampleApplication;
import com.torsania.example.ExampleHost;
import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import com.torsania.khenshin.Runs;

import static com.torsania.khenshin.Runs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, shadows = ExampleHost.BankPage.class)
public class CredentialsTest extends Runs {
    /**
     * The key under which the remember-web automaton's values are stored and looked up.
     */
    private static final String WEB = "remember-task-1";
    private Khenshin khenshin;

    @Before
    public void settings() {
        khenshin = khenshin();
        khenshin.setStoreCredentials(true);
        // Storing on and a secure device are set before every test; the prompts below rely on
        // both.
        deviceSecure();
    }

    private ExampleHost web() {
        return start(host(server.url() + "images/merchant.png"), "remember-web");
    }

    private static CheckBox box(Activity form) {
        return (CheckBox) form.findViewById(R.id.remeberValues);
    }

    @Test
    public void checkedBoxStoresAndNextRunAsksDeviceCredentialThenPrefillsRememberedField() {
        ExampleHost host = web();
        AutomataFormActivity form = form(host, AutomataFormActivity.class);
        assertEquals(View.VISIBLE, box(form).getVisibility());
        List<EditText> fields = fields(form);
        fields.get(0).setText("12345678-5");
        fields.get(1).setText("4321");
        box(form).performClick();
        // Checking the box brings up the credential prompt. Accepting it keeps the box checked and
        // clears the reauthentication flag.
        assertTrue(answerPrompt(form, Activity.RESULT_OK));
        assertTrue(box(form).isChecked());
        assertFalse(khenshin.shouldReauthenticate());
        form.next();
        assertNotNull(host.runTo(ExitActivity.class));
        assertEquals("4321", khenshin.getStoredCredentials(WEB).get("card"));

        // Forcing reauthentication makes the next run prompt on its first step, before any form
        // shows.
        khenshin.setShouldReauthenticate(true);
        ExampleHost again = web();
        again.step();
        assertTrue(answerPrompt(again.screen(), Activity.RESULT_OK));
        assertFalse(khenshin.shouldReauthenticate());
        form = form(again, AutomataFormActivity.class);
        // On the second run the box is hidden but checked. Only the card field is prefilled; the
        // first field stays empty.
        assertEquals(View.GONE, box(form).getVisibility());
        assertTrue(box(form).isChecked());
        fields = fields(form);
        assertEquals("", fields.get(0).getText().toString());
        assertEquals("4321", fields.get(1).getText().toString());
    }

    @Test
    public void scriptFormStoresAndPrefillsFieldsNotMarkedOtherwise() {
        khenshin.setShouldReauthenticate(false);
        khenshin.setContinueButtonStyle(0);
        ExampleHost host = start(new ExampleHost(), "remember-script");
        KabutoFormActivity form = form(host, KabutoFormActivity.class);
        assertEquals(View.VISIBLE, box(form).getVisibility());
        fields(form).get(0).setText("12345678-5");
        fields(form).get(1).setText("4321");
        box(form).performClick();
        // With continue-button style 0 the bottom button is gone, so the form is sent through the
        // menu item.
        assertEquals(View.GONE, form.findViewById(R.id.nextButton).getVisibility());
        shadowOf(form).clickMenuItem(R.id.next);
        assertNotNull(host.runTo(ExitActivity.class));

        ExampleHost again = start(new ExampleHost(), "remember-script");
        again.step();
        // Reauthentication was set to false here, yet the stored values still bring a prompt at
        // the start of the run.
        assertTrue(answerPrompt(again.screen(), Activity.RESULT_OK));
        form = form(again, KabutoFormActivity.class);
        // The script form remembers its first field and not its second, the reverse of the web
        // form.
        assertEquals("12345678-5", fields(form).get(0).getText().toString());
        assertEquals("", fields(form).get(1).getText().toString());
    }

    @Test
    public void cancelledPromptKeepsReauthenticationAndUncheckedBoxRemoves() {
        // Seeds stored values directly, so the very first run prompts.
        khenshin.addCredentials(WEB, Collections.singletonMap("card", new String[]{"9999"}));
        ExampleHost host = web();
        host.step();
        assertTrue(answerPrompt(host.screen(), Activity.RESULT_CANCELED));
        // A cancelled prompt leaves reauthentication pending, yet the form still shows the stored
        // card.
        assertTrue(khenshin.shouldReauthenticate());
        AutomataFormActivity form = form(host, AutomataFormActivity.class);
        assertEquals("9999", fields(form).get(1).getText().toString());
        fields(form).get(0).setText("12345678-5");
        box(form).performClick();
        assertFalse(box(form).isChecked());
        form.next();
        assertNotNull(host.runTo(ExitActivity.class));
        // Sending with the box unchecked removes the previously stored values.
        assertFalse(khenshin.hasStoredCredentials(WEB));
    }

    @Test
    public void errorAfterStoringRemovesAndCancelledBoxPromptUnchecks() {
        ExampleHost host = web();
        final ExampleHost.Page page = host.page;
        // Wraps the page so the login-error check reports true and the bank rejects the login.
        // Every other script goes to the original page.
        host.page = new ExampleHost.Page() {
            public String answer(String js) {
                return js.contains("'login-error'") ? "true" : page.answer(js);
            }
        };
        AutomataFormActivity form = form(host, AutomataFormActivity.class);
        box(form).performClick();
        assertTrue(answerPrompt(form, Activity.RESULT_CANCELED));
        // Cancelling the prompt unchecks the box again and leaves reauthentication pending.
        assertFalse(box(form).isChecked());
        assertTrue(khenshin.shouldReauthenticate());
        box(form).performClick();
        assertTrue(answerPrompt(form, Activity.RESULT_OK));
        fields(form).get(0).setText("12345678-5");
        fields(form).get(1).setText("4321");
        form.next();
        final AutomataFormActivity first = form;
        // Steps until the first form is replaced, because the bank error sends the run back to a
        // new form.
        assertTrue(until(host, () -> host.screen() != first));
        AutomataFormActivity again = form(host, AutomataFormActivity.class);
        assertEquals("Clave incorrecta", ShadowToast.getTextOfLatestToast());
        // The error discards the values saved on send, so the new form's card field is empty.
        assertFalse(khenshin.hasStoredCredentials(WEB));
        assertEquals("", fields(again).get(1).getText().toString());
    }
}
