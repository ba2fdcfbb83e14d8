/*
 * Robolectric tests of TaskParser. The xml helper builds a full automatons document around varying
 * automaton and root-level parts. parse runs it asynchronously and returns either the Task or the
 * Throwable. The tests check the Task, its Automaton and actions field by field, and also the
 * parser's effects on Khenshin: debug parameters, kept source and blocked URLs. They cover a full
 * document, how the Kikaiju element picks the worker type, empty optional parts, and malformed
 * input that must reach onFailure without crashing any thread.
 */
package com.torsania.khenshin;

import android.app.Activity;
import android.os.Looper;

import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.Test;
import com.torsania.khenshin.automaton.WebClient;
import com.torsania.khenshin.automaton.WebClientFactory;
import com.torsania.khenshin.automaton.action.Action;
import com.torsania.khenshin.automaton.action.ErrorAction;
import com.torsania.khenshin.automaton.action.FormAction;
import com.torsania.khenshin.automaton.action.JavaScriptAction;
import com.torsania.khenshin.automaton.action.URLAction;
import com.torsania.khenshin.automaton.dto.FormFieldDTO;
import com.torsania.khenshin.automaton.dto.TextFieldDTO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskParserTest {

    /**
     * Form markup with a Rut field (minimum 8) and a secure Text field (maximum 20). ACTIONS
     * embeds it as escaped text, not as child elements.
     */
    private static final String FORM = "<Form><Messages><Title>Ingresa</Title></Messages><Fields>"
            + "<Rut><Id>rut</Id><Label>RUT</Label><MinLength>8</MinLength></Rut>"
            + "<Text><Id>pass</Id><Label>Clave</Label><Secure>true</Secure><MaxLength>20</MaxLength></Text></Fields></Form>";
    /**
     * Five actions: start, login, confirm, fail and nothing. start is a URL action with a
     * space-padded address and two tests, the second delayed and carrying error params. login is a
     * form built from FORM. confirm is a script padded with newlines. fail is an error dialog with
     * retry. nothing has tests but no action element and is expected to be absent from the parsed
     * actions.
     */
    private static final String ACTIONS = "<Action><Name>start</Name><TestImmediatly>true</TestImmediatly>"
            + "<URLAction><Address> https://bank.example/login </Address></URLAction><Tests>"
            + "<Test><UUID>t1</UUID><Code>return a;</Code><NextState>login</NextState></Test>"
            + "<Test><UUID>t2</UUID><Code>return b;</Code><NextState>fail</NextState><Delayed>true</Delayed>"
            + "<Error>bad</Error><Message>later</Message></Test></Tests></Action>"
            + "<Action><Name>login</Name><NotifyPreTransaction>true</NotifyPreTransaction><FormAction><Form>"
            + FORM.replace("<", "&lt;").replace(">", "&gt;")
            + "</Form><UseFormValuesCode>fill(':rut:')</UseFormValuesCode><RememberValues>true</RememberValues></FormAction></Action>"
            + "<Action><Name>confirm</Name><JsAction><Code>\n click(); \n</Code></JsAction></Action>"
            + "<Action><Name>fail</Name><AlertErrorAction><Title>Caído</Title><Message>Intenta luego</Message><Retry>true</Retry></AlertErrorAction></Action>"
            + "<Action><Name>nothing</Name><Tests><Test><Code>x</Code><NextState>start</NextState></Test></Tests></Action>";

    private Khenshin khenshin;
    private WebClient web;

    @Before
    public void setUp() {
        // Each test builds a fresh Khenshin, so debug parameters, source and blocked resources
        // from one parse cannot leak into the next.
        khenshin = new Khenshin(RuntimeEnvironment.getApplication(), "http://localhost/");
        web = WebClientFactory.getInstance(khenshin, Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static String xml(String automaton, String root) {
        StringBuilder ends = new StringBuilder();
        // Each of the four NotifyOperation endpoints gets its own name as Params, for example
        // <NotifyOperationCancel><Params>Cancel</Params></NotifyOperationCancel>. A field wired to
        // the wrong endpoint then shows up in the assertion.
        for (String e : new String[]{"Cancel", "Complete", "Failure", "Delayed"}) {
            ends.append("<NotifyOperation").append(e).append("><Params>").append(e).append("</Params></NotifyOperation").append(e).append(">");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Automatons><Automaton><ExternalId>task-9</ExternalId><Id>7</Id><Name>Banco Prueba</Name>"
                + "<ImageURL>img</ImageURL><Colors><Primary>#111111</Primary><Secondary>#222222</Secondary></Colors>"
                + "<TechnologyInsideImageURL>tech</TechnologyInsideImageURL><FollowPopups>true</FollowPopups><Type>web-bank</Type>"
                + "<UserAgent>UA</UserAgent>" + automaton + "</Automaton>"
                + "<Payment><ExternalId>pay-9</ExternalId><Developer>true</Developer><RetryEnabled>true</RetryEnabled><Subject>Pedido 9</Subject>"
                + "<Amount>1500.50</Amount><Currency><Code>CLP</Code><SymbolLeft>$</SymbolLeft><SymbolRight>.-</SymbolRight>"
                + "<DecimalPlaces>2</DecimalPlaces></Currency></Payment>"
                + "<Merchant><Name>Tienda</Name><Images><Small>s</Small><Medium>m</Medium><Big>big</Big></Images></Merchant>"
                + "<AppVersions><Android><Version>3</Version><Url>market</Url></Android></AppVersions>"
                + "<Endpoints><Contract>terms</Contract><ReturnURL>ret</ReturnURL><CancelURL>can</CancelURL></Endpoints>"
                + "<AppEndpoints>" + ends + "<NotifyPreAuthorization><Params>Pre</Params></NotifyPreAuthorization></AppEndpoints>"
                + root + "</Automatons>";
    }

    private Object parse(String xml) throws InterruptedException {
        // A one-slot array, because the anonymous subclass can only capture effectively final
        // locals. Whichever callback fires writes the Task or the Throwable into it.
        final Object[] out = new Object[1];
        new TaskParser(khenshin, khenshin) {
            protected void onSuccess(Task task) {
                out[0] = task;
            }

            protected void onFailure(Throwable e) {
                out[0] = e;
            }
        }.parseAutomaton(xml, web);
        // Idles the main looper every 2 ms for up to ten seconds, because the parser's result
        // arrives there. On timeout it returns null, and the callers' casts or instanceof checks
        // fail on that.
        for (long end = System.currentTimeMillis() + 10000; out[0] == null && System.currentTimeMillis() < end; Thread.sleep(2)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return out[0];
    }

    @org.junit.Test
    public void automatonsXmlBecomesATask() throws Exception {
        String xml = xml(ACTIONS + "<Params><Param><Key>bank</Key><Value>Banco Prueba</Value></Param></Params>",
                "<BlockedResources><BlockedResource>tracker.js</BlockedResource></BlockedResources>"
                        + "<DebugParams><Param><Key>trace</Key><Value>on</Value></Param></DebugParams>")
                .replace("</Automatons>", "<Automaton><ExternalId>second</ExternalId></Automaton></Automatons>");
        Task task = (Task) parse(xml);
        assertEquals(WorkerType.AUTOMATON, task.workerType);
        assertEquals(Arrays.asList("task-9", "Banco Prueba", "pay-9", "Pedido 9", "Tienda", "big", "img", "tech", "#111111", "#222222", "terms", "ret", "can"),
                Arrays.asList(task.externalId, task.name, task.paymentExternalId, task.subject, task.receiverName, task.receiverImage, task.imageUrl,
                        task.technologyInsideURL, task.primaryColor, task.secondaryColor, task.contract, task.returnUrl, task.cancelUrl));
        assertEquals(new BigDecimal("1500.50"), task.amount);
        assertEquals(Arrays.asList("CLP", 2, "$", ".-"), Arrays.<Object>asList(task.currency.getCode(), task.currency.getDecimalPlaces(),
                task.currency.getSymbolLeft(), task.currency.getSymbolRight()));
        assertEquals(Arrays.asList("Cancel", "Complete", "Failure", "Delayed", "Pre"), Arrays.asList(task.notifyOperationCancelParams,
                task.notifyOperationCompleteParams, task.notifyOperationFailureParams, task.notifyOperationDelayedParams, task.notifyPreAuthorizationParams));
        assertTrue(task.developerPayment);
        assertEquals("Banco Prueba", task.parameters.get("bank"));

        Automaton automaton = task.automaton;
        // retryEnabled is expected to come from the Payment element's RetryEnabled, because the
        // Automaton element has none.
        assertEquals(Arrays.<Object>asList(7L, "web-bank", "UA", true, true, web), Arrays.asList(automaton.id, automaton.type, automaton.userAgent,
                automaton.followPopups, automaton.retryEnabled, automaton.webClient));
        // "nothing" is absent from the keys: an action with no type element is left out.
        assertEquals(new HashSet<>(Arrays.asList("start", "login", "confirm", "fail")), automaton.actions.keySet());
        for (Action action : automaton.actions.values()) {
            assertSame(automaton, action.getAutomaton());
            assertSame(web, action.getWebClient());
        }
        Action start = automaton.getAction("start");
        assertTrue(start instanceof URLAction);
        // Flags that are not given read as false, for example NotifyPreTransaction on start.
        assertEquals(Arrays.asList(true, false), Arrays.asList(start.getTestImmediatly(), start.getNotifyPreTransaction()));
        List<Test> tests = start.getTests();
        // The Test element's NextState is read back through getNextAction, and a Test with no
        // Delayed reads as false.
        assertEquals(Arrays.asList("t1", "return a;", "login", false, "t2", "fail", true), Arrays.<Object>asList(tests.get(0).getUUID(),
                tests.get(0).getCode(), tests.get(0).getNextAction(), tests.get(0).getDelayed(), tests.get(1).getUUID(), tests.get(1).getNextAction(),
                tests.get(1).getDelayed()));
        assertEquals("bad", tests.get(1).getParams().getError());
        assertEquals("later", tests.get(1).getParams().getMessage());

        FormAction login = (FormAction) automaton.getAction("login");
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(login.getTestImmediatly(), login.getNotifyPreTransaction(), login.isRememberValues()));
        assertEquals("Ingresa", login.getForm().getMessages().getTitle());
        List<FormFieldDTO> fields = login.getForm().getFields();
        // The numeric limits come back as ints (MinLength 8, MaxLength 20). Secure true applies
        // only to the second field.
        assertEquals(Arrays.<Object>asList("rut", "RUT", 8, "pass", "Clave", true, 20), Arrays.<Object>asList(fields.get(0).getId(),
                ((TextFieldDTO) fields.get(0)).getLabel(), ((TextFieldDTO) fields.get(0)).getMinLength(), fields.get(1).getId(),
                ((TextFieldDTO) fields.get(1)).getLabel(), fields.get(1).isSecure(), ((TextFieldDTO) fields.get(1)).getMaxLength()));
        // The script code is trimmed of its surrounding newlines and spaces.
        assertEquals("click();", ((JavaScriptAction) automaton.getAction("confirm")).getCode());
        ErrorAction fail = (ErrorAction) automaton.getAction("fail");
        assertEquals(Arrays.<Object>asList("Caído", "Intenta luego", true), Arrays.<Object>asList(fail.getTitle(), fail.getMessage(), fail.isRetry()));

        assertEquals("on", khenshin.getDebugParameters().get("trace"));
        assertEquals(xml, khenshin.getAutomatonsSource());
        // With tracker.js listed as blocked, a URL ending in it is blocked, while another script
        // under the same path passes.
        assertTrue(khenshin.shouldBlockUrl("http://localhost/js/tracker.js"));
        assertFalse(khenshin.shouldBlockUrl("http://localhost/js/app.js"));
    }

    @org.junit.Test
    public void scriptWorkerOnlyWhenKikaijuIsEnabledWithContent() throws Exception {
        // The script worker is chosen only when Enabled is true and Content is non-empty. Empty
        // content, or Enabled false, falls back to the automaton worker.
        Task script = (Task) parse(xml("<Kikaiju><Enabled>true</Enabled><Content>run();</Content></Kikaiju>", ""));
        assertEquals(WorkerType.KIKAIJU, script.workerType);
        assertEquals("run();", script.kikaiju);
        assertEquals(WorkerType.AUTOMATON, ((Task) parse(xml("<Kikaiju><Enabled>true</Enabled><Content></Content></Kikaiju>", ""))).workerType);
        assertEquals(WorkerType.AUTOMATON, ((Task) parse(xml("<Kikaiju><Enabled>false</Enabled><Content>run();</Content></Kikaiju>", ""))).workerType);
    }

    @org.junit.Test
    public void optionalPartsLeaveEmptyValues() throws Exception {
        // Without params, actions, debug params or blocked resources, the collections come back
        // empty rather than null, and no URL is blocked.
        Task task = (Task) parse(xml("", ""));
        assertEquals(WorkerType.AUTOMATON, task.workerType);
        assertTrue(task.parameters.isEmpty());
        assertTrue(task.automaton.actions.isEmpty());
        assertTrue(khenshin.getDebugParameters().isEmpty());
        assertFalse(khenshin.shouldBlockUrl("http://localhost/js/tracker.js"));
    }

    @org.junit.Test
    public void malformedDocumentReachesOnFailure() throws Exception {
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Swaps the default handler so an exception on any thread during parsing is recorded. The
        // final check that none occurred means every failure must arrive through onFailure.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // Three bad inputs: an escaped form whose root is Page, an Amount that is not a number,
        // and an Automaton element left unclosed.
        String page = ACTIONS.replace("&lt;Form&gt;", "&lt;Page&gt;").replace("&lt;/Form&gt;", "&lt;/Page&gt;");
        assertTrue(parse(xml(page, "")) instanceof TaskParserException);
        assertTrue(parse(xml("", "").replace("<Amount>1500.50</Amount>", "<Amount>mil</Amount>")) instanceof TaskParserException);
        String broken = xml(ACTIONS, "").replace("</Automaton>", "");
        assertTrue(parse(broken) instanceof TaskParserException);
        // The raw source is kept even when parsing fails.
        assertEquals(broken, khenshin.getAutomatonsSource());
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(crash[0]);
    }
}
