package com.torsania.khenshin.kabuto;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.example.ExampleApplication;
import com.torsania.example.ExampleHost;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.WorkerType;
import com.torsania.khenshin.activities.ExitActivity;
import com.torsania.khenshin.activities.KabutoFormActivity;
import com.torsania.khenshin.widgets.CoordinatesCell;
import com.torsania.khenshin.widgets.CreditCardCell;
import com.torsania.khenshin.widgets.MapSelectCell;
import com.torsania.khenshin.widgets.NumberCell;
import com.torsania.khenshin.widgets.RutCell;
import com.torsania.khenshin.widgets.TextCell;
import com.torsania.khenshin.widgets.WebpayCreditCardCell;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.StandInPaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, shadows = ExampleHost.BankPage.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScriptWorkerTest {
    /**
     * Expected host.resultUrl values: RETURN goes with RESULT_OK, CANCEL with RESULT_CANCELED.
     */
    static final String RETURN = "https://shop.example/return/script-automaton", CANCEL = "https://shop.example/cancel/script-automaton";
    static StandInPaymentServer server;
    static MockWebServer bank;
    /**
     * The dispatcher adds to this list from MockWebServer's threads while the test thread reads
     * it, hence a copy-on-write list.
     */
    static final List<RecordedRequest> bankCalls = new CopyOnWriteArrayList<>();
    ExampleHost host;
    int mark;

    @BeforeClass
    public static void start() throws Exception {
        server = ExampleHost.serve();
        TlsBank.trust(true);
        bank = TlsBank.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                bankCalls.add(r);
                // The count covers every bank request since the last clear. After
                // bankCalls.clear(), the first /balance makes the size 1 and the second makes it
                // 2, so both get 503; the third makes it 3 and gets the normal reply. That matches
                // the three tries a GET makes.
                if (r.getPath().equals("/balance") && bankCalls.size() < 3) return new MockResponse().setResponseCode(503);
                // Every normal reply sets the sid=s1 cookie and the token body that later requests
                // are expected to send back.
                return new MockResponse().addHeader("X-Bank", "uno").addHeader("Set-Cookie", "sid=s1; Path=/").setBody("{\"token\":\"t-7\"}");
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdown();
        bank.shutdown();
        TlsBank.trust(false);
    }

    /**
     * Extra parameters are read as key/value pairs, so an odd count runs past the end of params.
     * mark is taken before the host starts so that earlier tests' calls are left out.
     */
    void run(String scenario, String... params) {
        Bundle extras = new Bundle();
        extras.putString("scenario", scenario);
        extras.putString("bank", bank.url("/").toString());
        for (int i = 0; i < params.length; i += 2) extras.putString(params[i], params[i + 1]);
        mark = server.calls().size();
        host = new ExampleHost().start(new Intent().putExtra(KhenshinConstants.EXTRA_AUTOMATON_ID, "script-automaton")
                .putExtra(KhenshinConstants.EXTRA_AUTOMATON_PARAMETERS, extras));
    }

    /** Title and message of the exit screen, then back to the host. */
    String[] exit() {
        ExitActivity exit = host.runTo(ExitActivity.class);
        String[] shown = {text(exit, R.id.title), text(exit, R.id.message)};
        exit.onBackPressed();
        host.run(3000);
        // n starts at -1, so at least one round runs. Rounds continue, up to 50, until the
        // server's call count stays the same across two steps; this lets notifications sent after
        // the back press land before the assertions.
        for (int n = -1, i = 0; i < 50 && n != server.calls().size(); i++) {
            n = server.calls().size();
            host.step();
            host.step();
        }
        return shown;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Walks the view tree depth first. With shown set, only visible TextViews are kept; otherwise
     * hidden ones count too, as dialogTexts needs.
     */
    static List<String> texts(View v, List<String> found, boolean shown) {
        if (v instanceof TextView && (v.isShown() || !shown)) found.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), found, shown);
        return found;
    }

    List<StandInPaymentServer.Call> calls(StandInPaymentServer s) {
        List<StandInPaymentServer.Call> all = s.calls();
        // Only the shared server is cut at mark; any other server passed in was created inside the
        // test, so all of its calls belong to it.
        return all.subList(s == server ? mark : 0, all.size());
    }

    static List<String> dialogTexts() {
        List<String> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) texts(d.getWindow().getDecorView(), found, false);
        return found;
    }

    List<String> events(StandInPaymentServer s, String path, String field) {
        List<String> found = new ArrayList<>();
        // Matching is by path prefix, and the named field's value is added even when absent, as
        // the "notifyPreAuthorization null" entry below shows.
        for (StandInPaymentServer.Call c : calls(s)) if (c.path.startsWith(path)) found.add(c.fields.get(field));
        return found;
    }

    static void fill(Fragment cell, String... values) {
        List<View> fields = new ArrayList<>();
        collectEditTexts(cell.getView(), fields);
        // Values go to the cell's EditTexts in the order the depth-first search finds them; giving
        // more values than fields throws IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) ((EditText) fields.get(i)).setText(values[i]);
    }

    static void collectEditTexts(View v, List<View> found) {
        if (v instanceof EditText) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collectEditTexts(((ViewGroup) v).getChildAt(i), found);
    }

    @Test
    public void askShowsTheFormAndContinueHandsTheValuesToTheScript() {
        run("ask,success", "error", "Clave incorrecta");
        KabutoFormActivity form = host.runTo(KabutoFormActivity.class);
        host.run(300);
        // The "error" parameter comes back as the toast shown when the form opens.
        assertEquals("Clave incorrecta", ShadowToast.getTextOfLatestToast());
        List<String> shown = texts(form.findViewById(R.id.messagesTable), new ArrayList<String>(), true);
        assertEquals(Arrays.asList("Ingresa a Banco Script", "Usa tu tarjeta de coordenadas", "Tu clave no se guarda"), shown);
        List<Class<?>> types = new ArrayList<>();
        List<Fragment> cells = form.getSupportFragmentManager().getFragments();
        for (Fragment f : cells) types.add(f.getClass());
        assertEquals(Arrays.<Class<?>>asList(RutCell.class, NumberCell.class, MapSelectCell.class, TextCell.class, CoordinatesCell.class,
                CreditCardCell.class, WebpayCreditCardCell.class, TextCell.class), types);

        form.next();
        host.run(300);
        assertEquals("RUT must have at least 8 characters", ShadowToast.getTextOfLatestToast());
        // The RUT check fails on the empty form, so nothing reaches the script and only the
        // "start" event has been notified.
        assertEquals(Arrays.asList("start"), events(server, "notifyOperationEvent/script-automaton", "state"));

        fill(cells.get(0), "12345678-5");
        fill(cells.get(1), "1234");
        cells.get(2).getView().findViewById(R.id.fieldPicker).performClick();
        // Accepting the picker dialog selects the option that appears as account=cc in the
        // submitted message; host.step then lets that choice take effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        fill(cells.get(3), "ana@example.com");
        EditText email = (EditText) cells.get(3).getView().findViewById(R.id.valueField);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType());
        fill(cells.get(4), "12", "34", "56");
        fill(cells.get(5), "4111111111111111", "1230", "123");
        fill(cells.get(6), "4051885600446623", "321");
        // The apostrophe and backslash are expected unescaped in the message below, and the
        // unfilled expiry of the second card shows up as 0:0.
        fill(cells.get(7), "O'Higgins \\ 2");
        form.next();
        assertEquals("Validando tus datos", text(form, R.id.progress_status_message));
        String[] exit = exit();
        assertEquals("Payment completed", exit[0]);
        assertTrue(exit[1].startsWith("Your payment was completed."));
        assertEquals(Integer.valueOf(Activity.RESULT_OK), host.resultCode);
        assertEquals(RETURN, host.resultUrl);
        assertEquals(Arrays.asList("form rut=12345678-5&pin=1234&account=cc&email=ana@example.com&coord=12:34:56"
                + "&card=4111111111111111:12:30:123&wcard=4051885600446623:0:0:321&holder=O'Higgins \\ 2"),
                events(server, "notifyOperationKikaijuEvent/script-automaton", "message"));
        assertEquals(1, events(server, "notifyOperationComplete/script-automaton", "data").size());
    }

    @Test
    public void forwardNotifiesThePreAuthorizationBeforeTheCallbackThenSuccessDelayed() {
        run("forward,success-delayed");
        String[] exit = exit();
        List<String> order = new ArrayList<>();
        // Only the first path segment is kept, so this records the order of the start,
        // pre-authorization and next notifications no matter which automaton they belong to.
        for (StandInPaymentServer.Call c : calls(server)) if (c.path.startsWith("notifyOperationEvent") || c.path.startsWith("notifyPre")) order.add(c.path.split("/")[0] + " " + c.fields.get("state"));
        assertEquals(Arrays.asList("notifyOperationEvent start", "notifyPreAuthorization null", "notifyOperationEvent next"), order);
        assertEquals(1, events(server, "notifyOperationDelayed/script-automaton", "data").size());
        assertTrue(dialogTexts().contains("Conectando con el banco"));
        assertEquals("Payment in process", exit[0]);
        assertTrue(exit[1].startsWith("El banco confirmara tu pago"));
        assertEquals(Integer.valueOf(Activity.RESULT_OK), host.resultCode);
        assertEquals(RETURN, host.resultUrl);
    }

    @Test
    public void refusedPreAuthorizationEndsOnTheFailureScreen() throws Exception {
        StandInPaymentServer refusing = ExampleHost.serve();
        try {
            refusing.refuse("notifyPreAuthorization");
            run("forward,success");
            String[] exit = exit();
            assertEquals("Error", exit[0]);
            assertTrue(exit[1].startsWith("The data from the bank could not be read."));
            assertEquals(Integer.valueOf(Activity.RESULT_CANCELED), host.resultCode);
            assertEquals(CANCEL, host.resultUrl);
            // The prefix has no automaton id; only the start event reaches the refusing server,
            // since the flow ends when the pre-authorization is refused.
            assertEquals(Arrays.asList("start"), events(refusing, "notifyOperationEvent/", "state"));
        } finally {
            refusing.shutdown();
            System.setProperty("khenshin.baseUrl", server.url());
        }
    }

    @Test
    public void abortAfterTheConciliationNotifiesTheCancelAndShowsTheScriptMessage() {
        run("forward,abort");
        String[] exit = exit();
        assertEquals("Payment failed", exit[0]);
        assertTrue(exit[1].startsWith("Tu clave fue bloqueada"));
        assertEquals(Integer.valueOf(Activity.RESULT_CANCELED), host.resultCode);
        assertEquals(CANCEL, host.resultUrl);
        assertTrue(events(server, "notifyOperationCancel/script-automaton", "data").size() > 0);
    }

    @Test
    public void aThrowingScriptBeforeTheConciliationFallsBackToTheWebAutomaton() {
        run("throw");
        String[] exit = exit();
        assertEquals(Arrays.asList("El banco no responde"), events(server, "notifyKikaijuException/script-automaton", "exception"));
        // A throw before the conciliation switches the current task to the fallback worker, which
        // still finishes the payment with the RETURN URL.
        assertEquals(WorkerType.KIKAIJU_AUTOMATON_FALLBACK, host.khenshin.currentTask.workerType);
        assertTrue(host.evaluated.size() > 0);
        assertEquals("Payment completed", exit[0]);
        assertEquals(RETURN, host.resultUrl);
    }

    @Test
    public void failAfterTheConciliationShowsTheWarningWithTheReturnUrl() {
        run("forward,fail");
        String[] exit = exit();
        // A failure after the conciliation reports the exception against the "next" action but
        // keeps RESULT_OK and the return URL.
        assertEquals(Arrays.asList("next"), events(server, "notifyKikaijuException/script-automaton", "action"));
        assertEquals("Payment not confirmed", exit[0]);
        assertEquals(Integer.valueOf(Activity.RESULT_OK), host.resultCode);
        assertEquals(RETURN, host.resultUrl);
    }

    @Test
    public void networkBridgeTalksToTheBankOverTls() throws Exception {
        // Clearing resets the count the dispatcher uses, so this run again gets two 503 replies on
        // /balance before success.
        bankCalls.clear();
        run("bank,success", "subject", "x", "note", "it's \"mine\" \\ ok", "SUCCESS_MESSAGE", "Listo");
        String[] exit = exit();
        assertEquals("Payment completed", exit[0]);
        assertTrue(exit[1].startsWith("Listo"));
        List<String> calls = new ArrayList<>();
        for (RecordedRequest r : bankCalls) calls.add(r.getMethod() + " " + r.getPath() + " " + r.getHeader("Cookie") + " " + r.getHeader("X-Token") + " " + r.getBody().readUtf8());
        // The login body shows the space and "&" percent-encoded. Later calls send the cookie
        // back, and only the confirm call carries the token from the earlier reply as X-Token.
        assertEquals(Arrays.asList("GET /balance null null ", "GET /balance null null ", "GET /balance null null ",
                "POST /login sid=s1 null user=ana&pass=a%20b%26c", "POST /pay sid=s1 null {\"amount\":25000,\"subject\":\"Pedido 1003\"}",
                "POST /confirm sid=s1 t-7 {}"), calls);
        assertEquals(Arrays.asList("get 200 {\"token\":\"t-7\"} " + bank.url("/balance") + " uno"),
                events(server, "notifyOperationKikaijuEvent/script-automaton", "message"));
        // The completion carries the SHA-1 of the bank's leaf certificate, which shows the bridge
        // saw the TLS chain of the mock bank.
        assertEquals(Util.sha1(TlsBank.LEAF.certificate().getEncoded()), events(server, "notifyOperationComplete/script-automaton", "certificateFingerprint").get(0));
        assertTrue(dialogTexts().contains("Confirmando pago"));
    }
}
