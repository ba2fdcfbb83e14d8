/*
 * Base class for the tests, with static helpers that drive one run of the payment host step by
 * step. A server starts once per test class. A bank page answers the scripts the automaton
 * injects. Further helpers reach a screen, collect the visible input fields, read text and answer
 * the device-credential prompt. A subclass launches a run with host and start, advances it with
 * until or form, then fills and inspects the screen with fields and text.
 */
package com.torsania.khenshin;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.example.ExampleHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import standin.StandInPaymentServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests' runs (a test class extends it for the stand-in server): the stand-in server, the bank page's answers, the user's typing. */
public class Runs {
    /**
     * Shared by every test in a class: it is started before the first test and shut down after the
     * last, so the calls it records accumulate across tests.
     */
    public static StandInPaymentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ExampleHost.serve();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    public static Khenshin khenshin() {
        // The casts assume the test's configured application is a KhenshinApplication whose
        // getKhenshin returns a Khenshin.
        return (Khenshin) ((KhenshinApplication) RuntimeEnvironment.getApplication()).getKhenshin();
    }

    /** The bank page, which also answers the image challenge's image and referer scripts. */
    public static ExampleHost host(final String imageUrl) {
        ExampleHost host = new ExampleHost();
        host.page = new ExampleHost.Page() {
            public String answer(String js) {
                // The checks run in order, so a script naming both image ids gets the challenge
                // answer. Answers are quoted JS strings: an imageUrl ending in merchant.png
                // becomes "\"...merchant.png?challenge\"". Anything unmatched goes to the default
                // bank page.
                if (js.contains("challenge-image")) return "\"" + imageUrl + "?challenge\"";
                if (js.contains("keyboard-image")) return "\"" + imageUrl + "?keyboard\"";
                if (js.contains("document.location.href")) return "\"https://bank.example/card/login\"";
                return ExampleHost.bankPage(js);
            }
        };
        return host;
    }

    public static ExampleHost start(ExampleHost host, String automatonId) {
        return host.start(new Intent().putExtra(KhenshinConstants.EXTRA_AUTOMATON_ID, automatonId));
    }

    public interface Check {
        boolean done();
    }

    /** Steps the run until the check holds (at most 400 steps); returns whether it does. */
    public static boolean until(ExampleHost host, Check check) {
        // The check is evaluated once more after the loop, so the result also covers the state
        // after the 400th step.
        for (int i = 0; i < 400 && !check.done(); i++) host.step();
        return check.done();
    }

    /** Runs until the screen shows and its form cells are in place. */
    public static <T extends Activity> T form(ExampleHost host, Class<T> type) {
        T form = host.runTo(type);
        // The twenty extra steps after the screen appears are a fixed count, not a condition; they
        // give the host time to add its form cells.
        for (int i = 0; i < 20; i++) host.step();
        return form;
    }

    public static List<EditText> fields(View v, List<EditText> found) {
        if (v instanceof EditText && v.isShown()) found.add((EditText) v);
        // Walks depth-first in child order, so index 0 is the first visible field in layout order.
        // Fields that are not shown are skipped.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    public static List<EditText> fields(Activity a) {
        return fields(a.findViewById(R.id.formTable), new ArrayList<EditText>());
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The device-credential prompt the activity asked for, answered with the given result; false if none was asked. */
    public static boolean answerPrompt(Activity a, int result) {
        ShadowActivity shadow = shadowOf(a);
        // Takes queued for-result intents off the queue until it finds a credential confirmation.
        // Intents taken before it are dropped, so a later call will not see them.
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
            if (r.intent.getAction() != null && r.intent.getAction().contains("CONFIRM_DEVICE_CREDENTIAL")) {
                shadow.receiveResult(r.intent, result, null);
                return true;
            }
        }
        return false;
    }

    public static void deviceSecure() {
        KeyguardManager km = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(km).setIsDeviceSecure(true);
        // Sets both the no-user and the user-0 forms of isDeviceSecure, so either query reports a
        // secure device.
        shadowOf(km).setIsDeviceSecure(0, true);
    }
}
