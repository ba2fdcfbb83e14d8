/*
 * Runs the pay-web payment end to end in the example host against a scripted bank page. It checks
 * what reaches the screens, the page and the payment server. start() installs a page function that
 * answers element checks from present and data reads from data, and passes every other script to
 * the bank page. Tests then move the host forward with step(), until() or runTo(). calls() counts
 * only payment server calls made since start(), through mark, so earlier tests' calls are ignored.
 * login() fills and sends the two login fields, which most tests use to get past the form.
 */
package com.torsania.khenshin.automaton;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.example.ExampleApplication;
import com.torsania.example.ExampleHost;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.R;
import com.torsania.khenshin.WorkerType;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.ExitActivity;

import com.torsania.khenshin.Runs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInPaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, shadows = ExampleHost.BankPage.class)
public class WebAutomatonTest extends Runs {
    private static final String RETURN = "https://shop.example/return/pay-web", CANCEL = "https://shop.example/cancel/pay-web";
    /**
     * ELEMENT captures the id of an element check. DATA captures a name from either a bank.name;
     * read (group 1) or a findAll('.name' query (group 2).
     */
    private static final Pattern ELEMENT = Pattern.compile("getElementById\\('([\\w-]+)'\\) != null"), DATA = Pattern.compile("bank\\.(\\w+);|findAll\\('\\.(\\w+)'");
    /**
     * Instance fields are new for each test. A test can add to present mid-run to make a check
     * pass on a later round.
     */
    private final Set<String> present = new HashSet<>();
    private final Map<String, String> data = new HashMap<>();
    private ExampleHost host;
    /**
     * Size of server.calls() when start() ran; calls() reads only from this index on.
     */
    private int mark;

    /** Starts pay-web on a bank page that holds the given elements (tests for others answer false). */
    private ExampleHost start(String... elements) {
        present.addAll(Arrays.asList(elements));
        mark = server.calls().size();
        host = new ExampleHost();
        // Element checks answer true or false. Data reads answer the stored JSON text, or null
        // when nothing is stored. Anything else falls through to the bank page.
        host.page = js -> {
            Matcher m = ELEMENT.matcher(js), d = DATA.matcher(js);
            if (m.find()) return String.valueOf(present.contains(m.group(1)));
            return d.find() ? data.get(d.group(d.group(1) != null ? 1 : 2)) : ExampleHost.bankPage(js);
        };
        return host.start(new Intent().putExtra(KhenshinConstants.EXTRA_PAYMENT_ID, "pay-web"));
    }

    private void steps(int n) {
        for (int i = 0; i < n; i++) host.step();
    }

    /** Runs the app until done holds (at most some 2000 steps). */
    private boolean until(BooleanSupplier done) {
        // Stops early once done holds. The final check tells the caller whether it ever did.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) host.step();
        return done.getAsBoolean();
    }

    private int evaluations(String part) {
        int n = 0;
        // Counts the scripts the page has evaluated that contain part, over the whole run so far.
        for (String js : host.evaluated) if (js.contains(part)) n++;
        return n;
    }

    private List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        List<StandInPaymentServer.Call> all = server.calls();
        // Each call is rendered as path followed by its fields map, e.g.
        // notifyOperationEvent/pay-web{automaton=web-bank, state=start}.
        for (StandInPaymentServer.Call c : all.subList(mark, all.size())) if (c.path.startsWith(prefix)) found.add(c.path + c.fields);
        return found;
    }

    private static List<EditText> edits(Activity a) {
        return fields(a.findViewById(android.R.id.content), new ArrayList<EditText>());
    }

    private AutomataFormActivity login(String rut, String password) {
        AutomataFormActivity form = host.runTo(AutomataFormActivity.class);
        // Waits for exactly the two login fields: RUT first, password second.
        until(() -> edits(form).size() == 2);
        List<EditText> edits = edits(form);
        edits.get(0).setText(rut);
        edits.get(1).setText(password);
        form.findViewById(R.id.nextButton).performClick();
        return form;
    }

    private WebView webView() {
        // Valid only while the current task has an automaton.
        return host.khenshin.currentTask.automaton.webClient.getWebView();
    }

    @Test
    public void urlActionLoadsThenTestsRepeatUntilOneIsTrue() {
        // No element is present, so every test is false and rounds repeat.
        start();
        // Two evaluations of the all-fields check mean at least two rounds.
        assertTrue(until(() -> evaluations("'all-fields'") >= 2));
        assertEquals("https://bank.example/login", shadowOf(webView()).getLastLoadedUrl());
        // The first server call after start is the start event.
        assertEquals("notifyOperationEvent/pay-web{automaton=web-bank, state=start}", calls("notifyOperationEvent").get(0));
        // Adding login-form mid-run lets the next round pass, and the login action shows the form.
        present.add("login-form");
        assertNotNull(host.runTo(AutomataFormActivity.class));
        assertEquals("login", host.khenshin.currentTask.automaton.currentAction.getName());
    }

    @Test
    public void formShowsMessagesAndOneCellPerFieldType() {
        // Each entry answers one page read as JSON text. Strings are quoted, accounts and shares
        // are arrays, and cards and pictures are maps.
        data.put("amount", "\"$1.500\"");
        data.put("merchant", "\"Tienda Ejemplo\"");
        data.put("coord1", "\"A1\"");
        data.put("coord2", "\"B2\"");
        data.put("coord3", "\"C3\"");
        data.put("accounts", "[\"Corriente\",\"Vista\"]");
        data.put("cards", "{\"v1\":\"Visa\"}");
        data.put("pictures", "{\"p1\":\"" + server.url() + "images/merchant.png\"}");
        data.put("captcha", "\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==\"");
        data.put("keyboard", "\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==\"");
        data.put("shares", "[{\"value\":\"1\",\"label\":\"Sin cuotas\"}]");
        start("all-fields");
        AutomataFormActivity form = host.runTo(AutomataFormActivity.class);
        ViewGroup messages = form.findViewById(R.id.messagesTable);
        // Waits for three messages and eleven cell fragments.
        assertTrue(until(() -> messages.getChildCount() == 3 && form.getSupportFragmentManager().getFragments().size() == 11));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages.getChildCount(); i++) texts.add(((TextView) messages.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Todos los campos", "Revisa tus datos", "Paga $1.500 a Tienda Ejemplo"), texts);
        assertEquals("Faltan datos", ShadowToast.getTextOfLatestToast());
        List<String> cells = new ArrayList<>();
        for (Fragment f : form.getSupportFragmentManager().getFragments()) cells.add(f.getClass().getSimpleName());
        // One cell per field type, in the order the page gives them.
        assertEquals(Arrays.asList("TextCell", "RutCell", "CoordinatesCell", "SelectCell", "MapSelectCell", "ImageMapSelectCell",
                "ImageChallengeCell", "ImageKeyboardCell", "CreditCardCell", "WebpayCreditCardCell", "WebpayDebitCardCell"), cells);
    }

    @Test
    public void continueValidatesThenSendsEscapedValuesAfterPreAuthorization() {
        boolean[] notifiedFirst = {false};
        start("login-form");
        ExampleHost.Page bank = host.page;
        // Wraps the page: when the password is written to the page, it records whether
        // pre-authorization had already reached the server.
        host.page = js -> {
            if (js.contains("getElementById('pass').value")) notifiedFirst[0] = !calls("notifyPreAuthorization/pay-web").isEmpty();
            return bank.answer(js);
        };
        AutomataFormActivity form = login("12345678-5", "abc");
        // abc is too short, so validation shows a toast and nothing is sent.
        assertEquals("Clave must have at least 4 characters", ShadowToast.getTextOfLatestToast());
        // Even five steps later there is no pre-authorization.
        steps(5);
        assertTrue(calls("notifyPreAuthorization").isEmpty());
        // A password with a quote, double quotes, $ and a backslash, to test escaping.
        edits(form).get(1).setText("it's \"$x\"\\");
        form.findViewById(R.id.nextButton).performClick();
        assertTrue(until(() -> evaluations("getElementById('pass').value") > 0));
        // Pre-authorization reached the server before the values were written.
        assertTrue(notifiedFirst[0]);
        // A single script writes both fields, each value escaped with backslashes.
        assertEquals(1, evaluations("getElementById('rut').value = '12345678-5'; document.getElementById('pass').value = 'it\\'s \\\"\\$x\\\"\\\\';"));
    }

    @Test
    public void succeededNotifiesUploadsDumpAndReturnsReturnUrl() {
        start("login-form", "confirm-button", "receipt");
        // A session cookie is set for the bank page before login.
        CookieManager.getInstance().setCookie(ExampleHost.PAGE, "session=s1");
        login("12345678-5", "secret");
        ExitActivity exit = host.runTo(ExitActivity.class);
        // By the time the exit screen shows, the bank's cookie must be expired.
        assertFalse("the bank's cookies are expired", String.valueOf(CookieManager.getInstance().getCookie(ExampleHost.PAGE)).contains("s1"));
        assertEquals("Payment completed", text(exit, R.id.title));
        assertTrue(text(exit, R.id.message).startsWith("Your payment was completed."));
        // The dump upload and the completion notice both reach the server, in either order.
        assertTrue(until(() -> !calls("appDump/uploadOk").isEmpty() && !calls("notifyOperationComplete/pay-web").isEmpty()));
        exit.onBackPressed();
        // One step lets the finish reach the host.
        host.step();
        assertEquals(Activity.RESULT_OK, (int) host.resultCode);
        assertEquals(RETURN, host.resultUrl);
    }

    @Test
    public void delayedTestGivesDelayedSuccessScreen() {
        // With pending instead of receipt, the run ends on the in-process screen but still returns
        // the return URL.
        start("login-form", "confirm-button", "pending");
        login("12345678-5", "secret");
        ExitActivity exit = host.runTo(ExitActivity.class);
        assertEquals("Payment in process", text(exit, R.id.title));
        assertTrue(text(exit, R.id.message).startsWith("Banco Web confirmará el pago más tarde"));
        exit.onBackPressed();
        host.step();
        assertEquals(RETURN, host.resultUrl);
    }

    @Test
    public void refusedPreAuthorizationEndsOnFailureScreen() throws IOException {
        StandInPaymentServer refusing = ExampleHost.serve();
        // This server refuses the pre-authorization call. The finally block points the base URL
        // back at server and shuts this one down, whether or not the test passes.
        refusing.refuse("notifyPreAuthorization");
        try {
            start("login-form");
            login("12345678-5", "secret");
            ExitActivity exit = host.runTo(ExitActivity.class);
            assertEquals("Error", text(exit, R.id.title));
            assertTrue(text(exit, R.id.message).startsWith("The data from the bank could not be read."));
            assertNotNull(refusing.last("notifyPreAuthorization/pay-web"));
            // The password is never written to the page.
            assertEquals(0, evaluations("getElementById('pass').value"));
            exit.onBackPressed();
            host.step();
            // A failure gives RESULT_CANCELED and the cancel URL.
            assertEquals(Activity.RESULT_CANCELED, (int) host.resultCode);
            assertEquals(CANCEL, host.resultUrl);
        } finally {
            System.setProperty("khenshin.baseUrl", server.url());
            refusing.shutdown();
        }
    }

    @Test
    public void alertErrorRetriesOnceThenShowsItsFailure() {
        // maintenance leads to the bank's failure screen. By then the task is marked as retried,
        // and two start events reach the server.
        start("maintenance");
        ExitActivity exit = host.runTo(ExitActivity.class);
        assertEquals("Banco Web no disponible", text(exit, R.id.title));
        assertTrue(text(exit, R.id.message).startsWith("El banco rechazó la operación"));
        assertEquals(WorkerType.AUTOMATON_RETRIED, host.khenshin.currentTask.workerType);
        assertTrue(until(() -> calls("notifyOperationEvent/pay-web").stream().filter(c -> c.contains("state=start")).count() == 2));
        exit.onBackPressed();
        host.step();
        assertEquals(Activity.RESULT_CANCELED, (int) host.resultCode);
        assertEquals(CANCEL, host.resultUrl);
    }

    @Test
    public void timeoutTakesErrorPath() {
        // No element is present and the timeout is 1, so the run takes the error path.
        start();
        host.khenshin.setAutomatonTimeout(1);
        ExitActivity exit = host.runTo(ExitActivity.class);
        assertEquals("Payment failed", text(exit, R.id.title));
        assertTrue(text(exit, R.id.message).startsWith("The payment could not be completed."));
        // Two error notices and two error dumps reach the server.
        assertTrue(until(() -> calls("notifyAutomatonError/pay-web").size() == 2 && calls("appDump/uploadError").size() == 2));
    }

    @Test
    public void stopFromFormReturnsCancelUrl() {
        start("login-form");
        AutomataFormActivity form = host.runTo(AutomataFormActivity.class);
        // Back asks for confirmation. Accepting before pre-authorization stops the automaton,
        // blanks the WebView and returns the cancel URL.
        form.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals(Activity.RESULT_CANCELED, (int) host.resultCode);
        assertEquals(CANCEL, host.resultUrl);
        assertFalse(host.khenshin.isRunningAutomaton());
        assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void stopFromHomeAfterPreAuthorizationReturnsReturnUrl() {
        start("login-form");
        AutomataFormActivity form = login("12345678-5", "secret");
        // Once the password has been written to the page, stopping from the Home item returns the
        // return URL instead.
        assertTrue(until(() -> evaluations("getElementById('pass').value") > 0));
        form.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals(RETURN, host.resultUrl);
    }

    @Test
    public void sslErrorProceedContinuesAndCancelStops() {
        start();
        // Waits until the timer runs, so the SSL error's effect on it can be seen.
        assertTrue(until(() -> host.khenshin.timerRunning));
        WebClient client = host.khenshin.currentTask.automaton.webClient;
        boolean[] handled = new boolean[2];
        // Records which of proceed and cancel was called.
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { handled[0] = true; }
            public void cancel() { handled[1] = true; }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("bank.example", "Bank CA", new Date(), new Date()), "https://bank.example/login");
        client.webViewClient.onReceivedSslError(client.getWebView(), handler, error);
        // The error pauses the timer while the dialog asks.
        assertFalse(host.khenshin.timerRunning);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The security certificate of https://bank.example/login is not valid. Proceed anyway?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Proceed calls the handler's proceed and restarts the timer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(handled[0] && host.khenshin.timerRunning);
        present.add("login-form");
        assertNotNull(host.runTo(AutomataFormActivity.class));
        // A second error answered with the negative button cancels the handler and stops the
        // payment with the cancel URL.
        client.webViewClient.onReceivedSslError(client.getWebView(), handler, error);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        assertTrue(handled[1]);
        assertEquals(CANCEL, host.resultUrl);
    }

    @Test
    public void blockedResourceIsAnsweredEmpty() throws IOException {
        start();
        assertTrue(until(() -> host.khenshin.timerRunning));
        WebClient client = host.khenshin.currentTask.automaton.webClient;
        // A request for tracker.js is answered with an empty body, so the first read gives -1.
        WebResourceResponse blocked = client.webViewClient.shouldInterceptRequest(client.getWebView(), "http://localhost/js/tracker.js");
        assertEquals(-1, blocked.getData().read());
        // Other scripts get null, so the WebView loads them itself.
        assertNull(client.webViewClient.shouldInterceptRequest(client.getWebView(), "http://localhost/js/app.js"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, client.getWebView().getSettings().getMixedContentMode());
    }

    @Test
    public void confirmDismissedWithoutAButtonIsCancelled() {
        start("login-form");
        host.runTo(AutomataFormActivity.class);
        // The receiver ignores the answer; the result's shadow records whether it was cancelled.
        JsResult result = new JsResult(r -> { });
        shadowOf(webView()).getWebChromeClient().onJsConfirm(webView(), "https://bank.example/login", "¿Seguro?", result);
        // Dismissing the dialog without pressing a button must cancel the result.
        ShadowDialog.getLatestDialog().cancel();
        host.step();
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void toggleBrowserMenuSwapsFormAndPage() {
        // Set before start; the test expects the toggle item with this preference on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_show_how_it_works", true).commit();
        start("login-form");
        AutomataFormActivity form = host.runTo(AutomataFormActivity.class);
        // Two steps so the toolbar menu is built.
        steps(2);
        assertNotNull(((Toolbar) form.findViewById(R.id.toolbar)).getMenu().findItem(R.id.toggleBrowser));
        ViewGroup root = form.findViewById(R.id.rootView);
        View page = form.findViewById(R.id.webviewScroller), body = form.findViewById(R.id.formBody);
        assertSame(webView(), ((ViewGroup) form.findViewById(R.id.webviewHolder)).getChildAt(0));
        // Later children are drawn over earlier ones, so the form body sits above the page.
        assertTrue(root.indexOfChild(body) > root.indexOfChild(page));
        shadowOf(form).clickMenuItem(R.id.toggleBrowser);
        // Toggling moves the page to the last index, over the form.
        assertEquals(root.getChildCount() - 1, root.indexOfChild(page));
        shadowOf(form).clickMenuItem(R.id.toggleBrowser);
        // A second toggle puts the form back on top.
        assertTrue(root.indexOfChild(body) > root.indexOfChild(page));
    }
}
