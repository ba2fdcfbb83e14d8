/*
 * Drives a Khenshin payment flow inside Robolectric from the host's side. start launches
 * StartPaymentActivity for a result over a bare host activity. Callers then repeat step, directly
 * or through run and runTo. Each step advances the main looper, answers the queued JavaScript
 * evaluations through page, and gives each new automaton web client its first page-load callbacks.
 * It then brings up the next started activity as the top screen, or records the result once a
 * non-host top screen finishes. A non-null resultCode is what ends every loop here.
 */
package com.torsania.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.automaton.WebClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import standin.StandInPaymentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's side of a run under Robolectric: starts StartPaymentActivity for a result, brings
 * up each screen the library starts, answers the bank page's evaluations and keeps the result.
 */
public class ExampleHost {

    public static final String PAGE = "https://bank.example/login";
    /** Elements the bank page does not have, so the tests looking for them answer false. */
    private static final Pattern ABSENT = Pattern.compile("'(maintenance|login-error|pending|rejected)'");

    /** Keeps every evaluation with its callback (the plain shadow keeps only the last one). */
    @Implements(WebView.class)
    public static class BankPage extends ShadowWebView {
        /**
         * Static so the shadow instances and the host share one queue. It is concurrent so
         * evaluations posted from another thread can be queued safely while step drains it. start
         * clears it so a previous run's calls are not answered.
         */
        static final Queue<Object[]> pending = new ConcurrentLinkedQueue<>();
        @RealObject
        private WebView view;

        /** The page's own request passes the client's interception, as in a real WebView. */
        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Only URLs starting with "http" are passed, so about:blank and similar loads never
            // reach shouldInterceptRequest. The return value is ignored; the call only lets the
            // client observe the request.
            if (url.startsWith("http") && getWebViewClient() != null) getWebViewClient().shouldInterceptRequest(view, url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // Evaluations without a callback expect no answer, so they are not queued.
            if (callback != null) pending.add(new Object[]{script, callback});
        }
    }

    /** What the bank page answers to an evaluated script. */
    public interface Page {
        String answer(String js);
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final Khenshin khenshin = ((ExampleApplication) app).getKhenshin();
    public final List<String> screens = new ArrayList<>();
    public final List<String> evaluated = new ArrayList<>();
    /**
     * Defaults to bankPage; a test can replace page to script other answers.
     */
    public Page page = new Page() {
        @Override
        public String answer(String js) {
            return bankPage(js);
        }
    };
    /**
     * The screen currently on top; it is replaced each time step brings up a started activity.
     */
    public ActivityController<? extends Activity> top;
    /**
     * Stays null until a finishing non-host screen is seen, and run, runTo and the test loop all
     * stop on it becoming non-null.
     */
    public Integer resultCode;
    public String resultUrl;
    private Activity host;
    /**
     * The web client that has already had its first load reported, so step does that only once per
     * client.
     */
    private WebClient prepared;

    /** Starts the stand-in server on loopback and points the example app's Khenshin at it. */
    public static StandInPaymentServer serve() throws IOException {
        StandInPaymentServer server = new StandInPaymentServer();
        server.start();
        // Must run before the application's getKhenshin is first called, since that call reads
        // this property.
        System.setProperty("khenshin.baseUrl", server.url());
        return server;
    }

    public ExampleHost start(Intent start) {
        BankPage.pending.clear();
        // setup takes the plain host activity through create, start and resume, so it is the top
        // screen until step brings up another.
        top = Robolectric.buildActivity(Activity.class).setup();
        host = top.get();
        // Request code 1 is arbitrary; the result is read from the finishing screen's shadow, not
        // through onActivityResult.
        host.startActivityForResult(start.setClass(app, com.torsania.khenshin.activities.StartPaymentActivity.class), 1);
        return this;
    }

    public Activity screen() {
        return top.get();
    }

    /** Runs the app for up to the given time; stops early once the result is back. */
    public ExampleHost run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each pass costs at least about 5 ms of real time plus a 50 ms advance of the looper
        // clock, so the limit is real time, not looper time.
        while (resultCode == null && System.currentTimeMillis() < end) {
            step();
        }
        return this;
    }

    /** Runs until the named screen shows (or the result is back, or 20 s pass). */
    public <T extends Activity> T runTo(Class<T> screen) {
        long end = System.currentTimeMillis() + 20000;
        while (!screen.isInstance(screen()) && resultCode == null && System.currentTimeMillis() < end) {
            step();
        }
        // Returns null when the loop ended on a result or on the 20000 ms limit without reaching
        // the screen.
        return screen.isInstance(screen()) ? screen.cast(screen()) : null;
    }

    @SuppressWarnings("unchecked")
    public void step() {
        // Advances the main looper by 50 ms first, so posted network results and delayed runnables
        // due in that span run before anything is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            // A short real pause lets OkHttp's background threads finish and post their results
            // for the next pass.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Every queued evaluation is answered in order; its script is recorded in evaluated before
        // its callback gets the page's answer.
        for (Object[] call; (call = BankPage.pending.poll()) != null; ) {
            evaluated.add((String) call[0]);
            ((ValueCallback<String>) call[1]).onReceiveValue(page.answer((String) call[0]));
        }
        // The empty task holds no automaton, so until a task is parsed there is no client to
        // prepare.
        WebClient client = khenshin.currentTask.automaton == null ? null : khenshin.currentTask.automaton.webClient;
        if (client != null && client != prepared) {
            // the first blank page finishes loading; later loads report their callbacks by themselves
            prepared = client;
            // The first load of each new client's WebView never reports on its own here. The load
            // callbacks and onPageFinished for about:blank are fired once, and the DOM is marked
            // ready, so the automaton can proceed.
            WebView view = client.getWebView();
            shadowOf(view).performSuccessfulPageLoadClientCallbacks();
            shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
            client.setDomReady(true);
        }
        // Taking the next started intent also removes it, so each started screen is handled once.
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity shown = top.get();
        // An intent without a component, such as the ACTION_VIEW from redirectToBrowser, opens no
        // screen here; it is only recorded with its data URI.
        if (next != null && next.getComponent() == null) {
            screens.add("browser " + next.getData());
        } else if (next != null) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            // Order mirrors a real switch: pause the old top, create, start and resume the new
            // one, so Khenshin's onActivityResumed makes it current, then stop the old one. The
            // old one is destroyed only if it was finishing, so back-stack screens stay alive.
            top.pause();
            ActivityController<? extends Activity> started = Robolectric.buildActivity(type, next).setup();
            top.stop();
            if (shown.isFinishing()) top.destroy();
            top = started;
            screens.add(type.getSimpleName());
        } else if (shown.isFinishing() && shown != host) {
            Intent data = shadowOf(shown).getResultIntent();
            resultCode = shadowOf(shown).getResultCode();
            resultUrl = data == null ? null : data.getStringExtra(KhenshinConstants.EXTRA_INTENT_URL);
        }
    }

    public static String bankPage(String js) {
        // Scripts asking whether something is undefined get false, so every such object reads as
        // present.
        if (js.contains("typeof ") && js.contains("=== 'undefined'")) return "false";
        // getHtml gets a main frame at the PAGE address with an empty body.
        if (js.contains(".getHtml()")) return "{\"main-frame\":{\"url\":\"" + PAGE + "\",\"source\":\"<html><body></body></html>\"}}";
        if (js.contains(".getAlertMessage()")) return "\"\"";
        if (js.contains("lastAlert")) return "null";
        // Anything else is true unless it quotes one of the ABSENT names. A script naming
        // 'login-error' gets false, while one naming 'username' gets true.
        return ABSENT.matcher(js).find() ? "false" : "true";
    }
}
