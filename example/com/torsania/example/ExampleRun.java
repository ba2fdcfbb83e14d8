package com.torsania.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.ExitActivity;
import com.torsania.khenshin.activities.FormActivity;
import com.torsania.khenshin.activities.StartPaymentActivity;
import com.torsania.khenshin.automaton.WebClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import standin.StandInPaymentServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's run: the stand-in server on loopback, StartPaymentActivity launched for result
 * with a payment id (-Dexample.paymentId, default pay-web), every screen printed, forms filled and
 * continued, the bank page answered through the WebView shadow, and the result printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, shadows = ExampleRun.BankPage.class)
public class ExampleRun {

    private static final String PAGE = "https://bank.example/login";
    /** Elements the bank page does not have, so the tests looking for them answer false. */
    private static final Pattern ABSENT = Pattern.compile("'(maintenance|login-error|pending|rejected)'");
    private static StandInPaymentServer server;

    /** Keeps every evaluation with its callback (the plain shadow keeps only the last one). */
    @Implements(WebView.class)
    public static class BankPage extends ShadowWebView {
        static final Queue<Object[]> pending = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (callback != null) pending.add(new Object[]{script, callback});
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        server = new StandInPaymentServer();
        server.start();
        System.setProperty("khenshin.baseUrl", server.url());
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Khenshin khenshin = ((ExampleApplication) app).getKhenshin();
        ActivityController<? extends Activity> top = Robolectric.buildActivity(Activity.class).setup();
        Intent start = new Intent(app, StartPaymentActivity.class)
                .putExtra(KhenshinConstants.EXTRA_PAYMENT_ID, System.getProperty("example.paymentId", "pay-web"));
        top.get().startActivityForResult(start, 1);
        WebClient prepared = null;
        List<Activity> answered = new ArrayList<>();
        boolean done = false;
        for (int step = 0; step < 3000 && !done; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            for (Object[] call; (call = BankPage.pending.poll()) != null; ) {
                ((ValueCallback<String>) call[1]).onReceiveValue(answer((String) call[0]));
            }
            WebClient client = khenshin.currentTask.automaton == null ? null : khenshin.currentTask.automaton.webClient;
            if (client != null && client != prepared) {
                // the first blank page finishes loading; later loads report their callbacks by themselves
                prepared = client;
                WebView view = client.getWebView();
                shadowOf(view).performSuccessfulPageLoadClientCallbacks();
                shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
                client.setDomReady(true);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            Activity shown = top.get();
            if (next != null && next.getComponent() == null) {
                System.out.println("screen: browser " + next.getData());
            } else if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                top.pause();
                ActivityController<? extends Activity> started = Robolectric.buildActivity(type, next).setup();
                top.stop();
                if (shown.isFinishing()) top.destroy();
                top = started;
                System.out.println("screen: " + type.getSimpleName() + " " + texts(top.get()));
            } else if (shown.isFinishing()) {
                Intent data = shadowOf(shown).getResultIntent();
                System.out.println("result: " + shadowOf(shown).getResultCode() + " "
                        + (data == null ? null : data.getStringExtra(KhenshinConstants.EXTRA_INTENT_URL)));
                for (StandInPaymentServer.Call call : server.calls()) System.out.println("server: " + call.method + " " + call.path + " " + call.fields);
                done = true;
            } else if (!answered.contains(shown) && shown instanceof ExitActivity) {
                answered.add(shown);
                shown.onBackPressed();
            } else if (!answered.contains(shown) && shown instanceof FormActivity && fill(shown.findViewById(android.R.id.content)) > 0) {
                answered.add(shown);
                ((FormActivity) shown).next();
            }
        }
        assertTrue("no result; last toast: " + ShadowToast.getTextOfLatestToast(), done);
    }

    /** What the bank page would answer to each evaluated script. */
    private static String answer(String js) {
        if (js.contains("typeof ") && js.contains("=== 'undefined'")) return "false";
        if (js.contains(".getHtml()")) return "{\"main-frame\":{\"url\":\"" + PAGE + "\",\"source\":\"<html><body></body></html>\"}}";
        if (js.contains(".getAlertMessage()")) return "\"\"";
        if (js.contains("lastAlert")) return "null";
        return ABSENT.matcher(js).find() ? "false" : "true";
    }

    /** Types a value into every visible field, as the user would. */
    private static int fill(View view) {
        if (view instanceof EditText && view.isShown()) {
            EditText field = (EditText) view;
            boolean email = (field.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            field.setText(email ? "ana@example.com" : "12345678-5");
            return 1;
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += fill(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /** The screen's title and message, or else its first texts. */
    private static List<String> texts(Activity screen) {
        List<String> found = new ArrayList<>();
        for (int id : new int[]{R.id.title, R.id.message, R.id.messagesTable}) texts(screen.findViewById(id), found);
        return found.isEmpty() ? texts(screen.findViewById(android.R.id.content), found) : found;
    }

    private static List<String> texts(View view, List<String> found) {
        if (found.size() < 3 && view instanceof TextView && !(view instanceof EditText) && view.isShown()
                && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
