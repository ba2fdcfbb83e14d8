/*
 * Robolectric tests of how the host turns its launch intent into a job. A payment id, an automaton
 * id with parameters, a request id or a fingerprint id must each make the server hear the expected
 * calls and show the expected screens. A missing extra, unknown ids, an unreadable automaton and a
 * browser payment must instead cancel, toast or hand off. Every test launches through start, which
 * records the server's call count so that call and await see only calls made since then.
 */
package com.torsania.khenshin;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torsania.example.ExampleApplication;
import com.torsania.example.ExampleHost;
import com.torsania.khenshin.activities.FormActivity;
import com.torsania.khenshin.activities.StartPaymentActivity;
import com.torsania.khenshin.activities.UpdatePaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.StandInPaymentServer;

import static com.torsania.khenshin.KhenshinConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, shadows = ExampleHost.BankPage.class)
public class StartJobsTest extends Runs {

    /**
     * Index in the server's call list where the current test began. The server lives for the whole
     * class, so calls from earlier tests remain in the list.
     */
    private int mark;

    private ExampleHost start(Intent intent) {
        mark = server.calls().size();
        return new ExampleHost().start(intent);
    }

    /** The first call since the test's start whose path is path and whose fields hold the given pairs. */
    private StandInPaymentServer.Call call(String path, String... fields) {
        List<StandInPaymentServer.Call> calls = server.calls();
        for (StandInPaymentServer.Call c : calls.subList(mark, calls.size())) {
            boolean ok = c.path.equals(path);
            // fields is read as key/value pairs and must have even length. The pair ("paymentId",
            // "pay-web") requires c.fields.get("paymentId") to equal "pay-web"; an absent field
            // gives null and fails the match.
            for (int i = 0; ok && i < fields.length; i += 2) ok = fields[i + 1].equals(c.fields.get(fields[i]));
            if (ok) return c;
        }
        return null;
    }

    private StandInPaymentServer.Call await(ExampleHost h, String path, String... fields) {
        // Uses a twenty-second wall-clock deadline rather than a step count. It returns null on
        // timeout, which the callers then assert against.
        long end = System.currentTimeMillis() + 20000;
        while (call(path, fields) == null && System.currentTimeMillis() < end) h.step();
        return call(path, fields);
    }

    /** The automaton of the task reached its first action: the server heard of the "start" step. */
    private void assertStarted(ExampleHost h, String kind, String id) {
        // Only this line steps the run. The automaton fetch and the running flag checked after it
        // must therefore already be in place by the time the start event arrives.
        assertNotNull(await(h, "notifyOperationEvent/" + id, "state", "start"));
        assertNotNull(call("automatons/" + kind + "/" + id));
        assertTrue(h.khenshin.isRunningAutomaton());
    }

    @Test
    public void paymentWithBankAndEmailStartsItsAutomaton() {
        ExampleHost h = start(new Intent().putExtra(EXTRA_PAYMENT_ID, "pay-web"));
        assertNotNull(h.runTo(FormActivity.class));
        assertNotNull(call("payment", "paymentId", "pay-web"));
        assertNotNull(call("notifyOperationEvent/pay-web", "state", "start"));
        // The expected screen list has no update screen, because this payment already carries a
        // bank and an email.
        assertEquals(Arrays.asList("StartPaymentActivity", "AutomataFormActivity"), h.screens);
    }

    @Test
    public void paymentWithoutBankAsksForItAndUpdatesThePayment() {
        // Grants the accounts permission and adds one account, so the update screen can prefill
        // the payer email from it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("eva@example.com", "com.example"));
        ExampleHost h = start(new Intent().putExtra(EXTRA_PAYMENT_ID, "pay-new"));
        UpdatePaymentActivity update = h.runTo(UpdatePaymentActivity.class);
        assertEquals("eva@example.com", text(update, R.id.payer_email));
        update.findViewById(R.id.posBankPicker).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Banco Script", "Banco Web"), Arrays.asList(shadowOf(picker).getItems()));
        // Picks the second listed bank. The updatePayment call must then carry "1" as its bank id,
        // together with the prefilled email.
        shadowOf(picker).clickOnItem(1);
        assertEquals("Banco Web", text(update, R.id.posBankPicker));
        assertEquals("Pago con tu clave de internet", text(update, R.id.posBankMessage));
        update.findViewById(R.id.nextButton).performClick();
        assertStarted(h, "payment", "pay-new");
        assertNotNull(call("updatePayment", "paymentId", "pay-new", "bank.id", "1", "email", "eva@example.com"));
    }

    @Test
    public void forcedUpdateRefusesNoBankAndBackCancels() {
        // Forcing the update shows the update screen even for a payment that has a bank. With no
        // bank picked, the next button only toasts.
        ExampleHost h = start(new Intent().putExtra(EXTRA_PAYMENT_ID, "pay-web").putExtra(EXTRA_FORCE_UPDATE_PAYMENT, true));
        UpdatePaymentActivity update = h.runTo(UpdatePaymentActivity.class);
        assertEquals("ana@example.com", text(update, R.id.payer_email));
        assertEquals(View.VISIBLE, update.findViewById(R.id.nextButton).getVisibility());
        update.findViewById(R.id.nextButton).performClick();
        assertEquals(update.getString(R.string.pleaseSelectBank), ShadowToast.getTextOfLatestToast());
        update.onBackPressed();
        // Gives the cancellation time to finish and report to the host before its result and URL
        // are read.
        h.run(5000);
        assertEquals(Activity.RESULT_CANCELED, (int) h.resultCode);
        assertEquals("https://shop.example/cancel/pay-web", h.resultUrl);
        assertNotNull(await(h, "notifyOperationFailure/pay-web"));
        // Cancelling here must neither update the payment nor fetch its automaton.
        assertNull(call("updatePayment"));
        assertNull(call("automatons/payment/pay-web"));
    }

    @Test
    public void automatonIdStartsWithItsParameters() {
        Bundle params = new Bundle();
        params.putString("customer", "C-77");
        // The parameters bundle becomes the task's parameters. They are readable directly and
        // through the global-or-task lookup.
        ExampleHost h = start(new Intent().putExtra(EXTRA_AUTOMATON_ID, "web-automaton").putExtra(EXTRA_AUTOMATON_PARAMETERS, params));
        assertStarted(h, "automaton", "web-automaton");
        assertEquals("C-77", h.khenshin.currentTask.parameters.get("customer"));
        assertEquals("C-77", h.khenshin.getGlobalParameterOrParameter("customer"));
    }

    @Test
    public void automatonRequestIdStarts() {
        assertStarted(start(new Intent().putExtra(EXTRA_AUTOMATON_REQUEST_ID, "req-web")), "request", "req-web");
    }

    @Test
    public void fingerprintStarts() {
        assertStarted(start(new Intent().putExtra(EXTRA_FINGERPRINT, "fp-web")), "fingerprint", "fp-web");
    }

    @Test
    public void noExtraCancelsAtOnce() {
        // An intent with none of the job extras cancels with no result URL.
        ExampleHost h = start(new Intent()).run(2000);
        assertEquals(Activity.RESULT_CANCELED, (int) h.resultCode);
        assertNull(h.resultUrl);
    }

    @Test
    public void unknownPaymentToastsTheErrorAndStays() {
        ExampleHost h = start(new Intent().putExtra(EXTRA_PAYMENT_ID, "pay-none"));
        // Steps for up to ten seconds until any toast appears. The payment screen must then still
        // be open and unfinishing, with no result set.
        for (long end = System.currentTimeMillis() + 10000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; ) h.step();
        assertEquals("unknown payment pay-none", ShadowToast.getTextOfLatestToast());
        assertTrue(h.screen() instanceof StartPaymentActivity);
        assertFalse(h.screen().isFinishing());
        assertNull(h.resultCode);
    }

    @Test
    public void unknownAutomatonIdToastsAndCancels() {
        ExampleHost h = start(new Intent().putExtra(EXTRA_AUTOMATON_ID, "no-such-automaton")).run(10000);
        assertEquals(Activity.RESULT_CANCELED, (int) h.resultCode);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error 404"));
    }

    @Test
    public void unreadableAutomatonToastsAndCancels() {
        ExampleHost h = start(new Intent().putExtra(EXTRA_AUTOMATON_ID, "broken")).run(10000);
        assertEquals(Activity.RESULT_CANCELED, (int) h.resultCode);
        assertEquals(h.app.getString(R.string.dataError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browserPaymentOpensTheBrowserAndFinishes() {
        ExampleHost h = start(new Intent().putExtra(EXTRA_PAYMENT_ID, "pay-browser")).run(10000);
        // The host records the browser hand-off as a screen entry of the form "browser <url>". The
        // payment screen finishes without fetching an automaton.
        assertEquals("browser https://pay.example/browser/pay-browser", h.screens.get(h.screens.size() - 1));
        assertTrue(h.screen().isFinishing());
        assertNull(call("automatons/payment/pay-browser"));
    }
}
