/*
 * Runs one whole payment flow against a local server and reports what happened rather than
 * checking each step. The loop calls step until a result arrives or 150 s pass. It prints each
 * newly shown screen with up to three of its texts, leaves every exit screen with back, and fills
 * and continues every form once. Finally it prints the result and every call the server logged.
 * The test fails only when no result came back.
 */
package com.torsania.example;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.ExitActivity;
import com.torsania.khenshin.activities.FormActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInPaymentServer;

import static org.junit.Assert.assertNotNull;

/**
 * The host app's run: the stand-in server on loopback, StartPaymentActivity launched for result
 * with a payment id (-Dexample.paymentId, default pay-web), every screen printed, forms filled and
 * continued, the bank page answered through the WebView shadow, and the result printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, shadows = ExampleHost.BankPage.class)
public class ExampleRun {

    private static StandInPaymentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // Runs once before the test, so the base URL property is set before the application first
        // builds its Khenshin.
        server = ExampleHost.serve();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void run() {
        // The payment id defaults to "pay-web" unless the example.paymentId system property is
        // given.
        ExampleHost host = new ExampleHost().start(new Intent()
                .putExtra(KhenshinConstants.EXTRA_PAYMENT_ID, System.getProperty("example.paymentId", "pay-web")));
        // Screens already acted on, so an exit screen is not backed twice and a form is not
        // submitted twice while it stays on top.
        List<Activity> answered = new ArrayList<>();
        int printed = 0;
        long end = System.currentTimeMillis() + 150000;
        while (host.resultCode == null && System.currentTimeMillis() < end) {
            host.step();
            // Prints only entries added since the last pass. The texts come from whatever screen
            // is on top now, which is the one just added unless a later step moved on.
            for (; printed < host.screens.size(); printed++) {
                System.out.println("screen: " + host.screens.get(printed) + " " + texts(host.screen()));
            }
            Activity shown = host.screen();
            if (!answered.contains(shown) && shown instanceof ExitActivity) {
                answered.add(shown);
                // An exit screen is left with back, as the user would do to get back to the host.
                shown.onBackPressed();
            } else if (!answered.contains(shown) && shown instanceof FormActivity && fill(shown.findViewById(android.R.id.content)) > 0) {
                answered.add(shown);
                ((FormActivity) shown).next();
            }
        }
        System.out.println("result: " + host.resultCode + " " + host.resultUrl);
        for (StandInPaymentServer.Call call : server.calls()) System.out.println("server: " + call.method + " " + call.path + " " + call.fields);
        // The message carries the last toast, since abortStart reports failures by toast before
        // returning to the host.
        assertNotNull("no result; last toast: " + ShadowToast.getTextOfLatestToast(), host.resultCode);
    }

    /** Types a value into every visible field, as the user would. */
    private static int fill(View view) {
        // Only shown fields count, so hidden ones are neither filled nor counted toward the
        // caller's check.
        if (view instanceof EditText && view.isShown()) {
            EditText field = (EditText) view;
            // The variation bits decide the value: email fields get an address, every other field
            // gets the same id-like text.
            boolean email = (field.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            field.setText(email ? "ana@example.com" : "12345678-5");
            return 1;
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            // Recurses through every child and sums the filled fields; a leaf that is neither a
            // field nor a group counts 0.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += fill(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /** The screen's title and message, or else its first texts. */
    private static List<String> texts(Activity screen) {
        List<String> found = new ArrayList<>();
        // findViewById returns null for ids a screen lacks, and null fails the instanceof checks
        // below, so missing views add nothing.
        for (int id : new int[]{R.id.title, R.id.message, R.id.messagesTable}) texts(screen.findViewById(id), found);
        // Falls back to the whole content view only when the three known views gave no text; found
        // is still empty then, so it is reused.
        return found.isEmpty() ? texts(screen.findViewById(android.R.id.content), found) : found;
    }

    private static List<String> texts(View view, List<String> found) {
        // At most three texts are kept. Editable fields are left out, so typed values are not
        // printed, and empty or hidden texts are skipped.
        if (found.size() < 3 && view instanceof TextView && !(view instanceof EditText) && view.isShown()
                && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
