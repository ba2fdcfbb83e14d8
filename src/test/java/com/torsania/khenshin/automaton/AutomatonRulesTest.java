/*
 * Tests the automaton's rules without a real page. Page stands in for the WebClient and answers
 * each evaluated script at once from a table of key fragments, or holds the answer until
 * release(). Step is an action that records the parameters it was started with and then schedules
 * its own tests. setUp wires a fresh Automaton to the application's Khenshin, its current task and
 * the Page, and marks the automaton as running. Tests then move time forward on the main looper
 * with idle(). The rest cover form value substitution, cell validation, traces, result parsing and
 * the timeline XML.
 */
package com.torsania.khenshin.automaton;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.torsania.example.ExampleApplication;
import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.R;
import com.torsania.khenshin.automaton.action.Action;
import com.torsania.khenshin.automaton.action.FormAction;
import com.torsania.khenshin.automaton.action.JavaScriptAction;
import com.torsania.khenshin.automaton.action.URLAction;
import com.torsania.khenshin.widgets.CoordinatesCell;
import com.torsania.khenshin.widgets.TextCell;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class AutomatonRulesTest {

    /** A page that answers each evaluation at once: the answer of the first key the code holds, else false. */
    static class Page extends WebClient {
        /**
         * Searched in insertion order, so when a script contains two keys, the one put first gives
         * the answer.
         */
        final Map<String, String> answers = new LinkedHashMap<>();
        /**
         * Every evaluated script except the alert polling, so tests can compare the exact order in
         * which test codes ran.
         */
        final List<String> codes = new ArrayList<>();
        /**
         * Results of scripts containing hold wait in held until release(). A null hold answers
         * everything at once.
         */
        final List<JavaScriptResult> held = new ArrayList<>();
        String hold;

        Page(Khenshin khenshin, Activity activity) {
            super(khenshin, activity);
            settedUp = true;
        }

        @Override
        void evaluateKhipuJavascript(String code, boolean force, JavaScriptResult result, boolean allowStoppedAutomaton) {
            if (!code.contains("Khipu.lastAlert")) codes.add(code);
            if (hold != null && code.contains(hold)) {
                held.add(result);
                return;
            }
            String answer = "false";
            // A script matching no key gets the text false, which makes any test fail.
            for (Map.Entry<String, String> e : answers.entrySet()) if (code.contains(e.getKey())) { answer = e.getValue(); break; }
            result.setResultValue(answer);
            result.onResult();
        }

        /**
         * Left empty, so no script is injected into the page.
         */
        @Override
        void injectKhipuJavascript() {
        }

        /** Answers the held evaluations now. */
        void release(String answer) {
            // Copies and clears first: an onResult that evaluates again and is held goes into the
            // new list, not into this pass.
            List<JavaScriptResult> due = new ArrayList<>(held);
            held.clear();
            for (JavaScriptResult r : due) {
                r.setResultValue(answer);
                r.onResult();
            }
        }
    }

    /** An action that records its parameters and schedules its tests. */
    static class Step extends Action {
        /**
         * Stays null unless doAction runs, so null proves the action was never started.
         */
        Parameters got;

        Step(Khenshin khenshin, Automaton automaton, String name, com.torsania.khenshin.automaton.Test... tests) {
            super(khenshin, khenshin);
            setName(name);
            setTests(Arrays.asList(tests));
            setAutomaton(automaton);
            setWebClient(automaton.webClient);
            // Registering under its name is how a test's next action name finds this Step, as the
            // first test shows with two and three.
            automaton.actions.put(name, this);
        }

        @Override
        public void doAction(Parameters params) {
            got = params;
            // Starts the test rounds at once, with no page work in between.
            scheduleTests();
        }
    }

    /**
     * Separator between a trace entry's type, step and UUID in getTrace's data form; whole entries
     * are separated by *----*----*----*----*.
     */
    private static final String DATA = "*====*====*====*====*";
    private Khenshin khenshin;
    private Page page;
    private Automaton automaton;

    @BeforeClass
    public static void baseUrl() {
        // Set once for the class, before setUp first gets the application's Khenshin.
        System.setProperty("khenshin.baseUrl", "http://localhost:1/");
    }

    @Before
    public void setUp() {
        khenshin = ((ExampleApplication) RuntimeEnvironment.getApplication()).getKhenshin();
        page = new Page(khenshin, Robolectric.buildActivity(Activity.class).setup().get());
        automaton = new Automaton(khenshin, khenshin);
        // The automaton starts with no actions; each Step adds itself. Type web-bank and id 7
        // reappear in lastAction and in the timeline XML.
        automaton.task = khenshin.currentTask;
        automaton.task.paymentExternalId = "pay-1";
        automaton.type = "web-bank";
        automaton.id = 7L;
        automaton.webClient = page;
        automaton.actions = new HashMap<>();
        khenshin.currentTask.automaton = automaton;
        // Running is on, but timerRunning is not set here. The second test shows that rounds run
        // only when both are on.
        khenshin.setRunningAutomaton(true);
    }

    /**
     * The code doubles as the UUID, so the codes Page records name the tests directly.
     */
    private static com.torsania.khenshin.automaton.Test test(String code, String next, String error, boolean delayed) {
        com.torsania.khenshin.automaton.Test t = new com.torsania.khenshin.automaton.Test();
        t.setUUID(code);
        t.setCode(code);
        t.setNextAction(next);
        t.setError(error);
        t.setDelayed(delayed);
        return t;
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward, running every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void firstTrueTestMovesOnWithItsParametersInOrder() {
        // Tests a, b and c run in order, and b is the first to answer true. So c is never
        // evaluated, and three follows rather than two.
        new Step(khenshin, automaton, "one", test("a", "two", null, false), test("b", "three", "E", true), test("c", "two", null, false));
        Step two = new Step(khenshin, automaton, "two"), three = new Step(khenshin, automaton, "three");
        page.answers.put("b", "true");
        // Tests are evaluated only while the timer runs.
        khenshin.timerRunning = true;
        automaton.start("one", new Parameters());
        idle(300);
        assertEquals(Arrays.asList("a", "b"), page.codes);
        assertNull(two.got);
        assertSame(three, automaton.currentAction);
        // The chosen test's error, and a delayed flag set to the text true, arrive in the next
        // action's parameters.
        assertEquals("E", three.got.getError());
        assertEquals("true", three.got.get("delayed"));
        // A delayed step is recorded as name-delayed. lastAction joins type and step in upper case
        // with underscores: web-bank and three-delayed give WEB_BANK_THREE_DELAYED.
        assertEquals("three-delayed", automaton.task.lastMeaninfulAction);
        assertEquals("WEB_BANK_THREE_DELAYED", automaton.lastAction());
    }

    @Test
    public void allFalseRoundsRepeatOnlyWhileTheTimerAndTheAutomatonRun() {
        new Step(khenshin, automaton, "one", test("a", "two", null, false), test("b", "two", null, false));
        Step two = new Step(khenshin, automaton, "two");
        automaton.start("one", new Parameters());
        // With the timer off, no test is evaluated even after a second.
        idle(1000);
        assertTrue(page.codes.isEmpty());
        khenshin.timerRunning = true;
        // One round within 600 ms of turning the timer on.
        idle(600);
        assertEquals(Arrays.asList("a", "b"), page.codes);
        // A round where every test is false is run again; 300 ms more gives the second round.
        idle(300);
        assertEquals(Arrays.asList("a", "b", "a", "b"), page.codes);
        // Once the automaton stops running, no new round starts, and the count stays at 4.
        khenshin.setRunningAutomaton(false);
        idle(1000);
        assertEquals(4, page.codes.size());
        assertNull(two.got);
    }

    @Test
    public void reschedulingWhileATestIsEvaluatedDropsItsResultAndStartsOver() {
        Step one = new Step(khenshin, automaton, "one", test("a", "two", null, false), test("b", "two", null, false));
        Step two = new Step(khenshin, automaton, "two");
        // The answer to b is held, so the first round is still waiting on it.
        page.hold = "b";
        khenshin.timerRunning = true;
        automaton.start("one", new Parameters());
        idle(300);
        assertEquals(Arrays.asList("a", "b"), page.codes);
        // Rescheduling while b waits starts a new round.
        one.scheduleTests();
        page.hold = null;
        page.answers.put("b", "true");
        // The late true belongs to the old round and is dropped, so two is not started.
        page.release("true");
        assertNull(two.got);
        // The new round runs a and b again; b now answers true, so two becomes current.
        idle(400);
        assertEquals(Arrays.asList("a", "b", "a", "b"), page.codes);
        assertSame(two, automaton.currentAction);
    }

    @Test
    public void actionResultsAfterTheAutomatonIsGoneStartNoTimer() {
        JavaScriptAction script = new JavaScriptAction(khenshin, khenshin);
        script.setCode("run()");
        URLAction url = new URLAction(khenshin, khenshin);
        url.setAddress("https://bank.example/login");
        FormAction form = new FormAction(khenshin, khenshin);
        form.setUseFormValuesCode("send()");
        for (Action action : new Action[]{script, url, form}) {
            action.setAutomaton(automaton);
            action.setWebClient(page);
            action.setNotifyPreTransaction(false);
            // All three test at once after acting, and skip the pre-transaction notice.
            action.setTestImmediatly(true);
        }
        // Alert checks are held, so the results of script and url arrive only after the automaton
        // is detached.
        page.hold = "getAlertMessage";
        script.doAction(new Parameters());
        url.doAction(new Parameters());
        // The automaton is detached and the timer stopped before those results come in.
        khenshin.currentTask.automaton = null;
        khenshin.timerRunning = false;
        page.release("\"\"");
        form.sendFormData(new HashMap<String, String[]>());
        // The scripts themselves still ran; the late results, and the form sent after detaching,
        // must not restart the timer.
        assertTrue(page.codes.containsAll(Arrays.asList("run()", "send()")));
        assertFalse(khenshin.timerRunning);
    }

    @Test
    public void formValuesReplaceTheirPlaceholdersEscaped() {
        FormAction form = new FormAction(khenshin, khenshin);
        form.setWebClient(page);
        form.setAutomaton(automaton);
        // :name: takes a name's first value and :name-i: its value at index i. A name with no
        // values stays as written.
        form.setUseFormValuesCode("f(':user:', \":pin-0:\", `:pin-1:`, ':user:', ':none:');");
        Map<String, String[]> values = new HashMap<>();
        // Holds a single quote, double quote, backslash, newline, ${ and a backtick, so one
        // escaped form must work inside single, double and backtick quotes.
        values.put("user", new String[]{"it's \"a\"\\b\n${x}`"});
        values.put("pin", new String[]{"1", "2"});
        values.put("none", new String[0]);
        form.sendFormData(values);
        // Each of those characters gets a backslash, and the newline becomes \n.
        String user = "it\\'s \\\"a\\\"\\\\b\\n\\${x}\\`";
        assertEquals("f('" + user + "', \"1\", `2`, '" + user + "', ':none:');", page.codes.get(0));
        // Global parameters keep the raw value, not the escaped one.
        assertEquals("it's \"a\"\\b\n${x}`", khenshin.getGlobalParameters().get("user")[0]);
        // A name with no values is not stored at all.
        assertFalse(khenshin.getGlobalParameters().containsKey("none"));
    }

    @Test
    public void cellsCheckMinimumThenMaximumThenEmptiness() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // setTheme must come before setup, because views are created during setup.
        controller.get().setTheme(R.style.KhenshinTheme);
        AppCompatActivity activity = controller.setup().get();
        TextCell text = new TextCell(), plain = new TextCell();
        text.setLabel("Clave");
        // text must hold 4 to 6 characters; plain has no limits, and coordinates needs at least 2
        // per box.
        text.setMinLength(4);
        text.setMaxLength(6);
        CoordinatesCell coordinates = new CoordinatesCell();
        coordinates.setMinLength(2);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, text)
                .add(android.R.id.content, plain).add(android.R.id.content, coordinates).commitNow();
        // The minimum is checked first: 3 characters fail it. 7 characters pass it and fail the
        // maximum.
        text.addText("abc");
        assertEquals("Clave must have at least 4 characters", text.validationError());
        text.addText("defg");
        assertEquals("Clave must have at most 6 characters", text.validationError());
        // Backspace leaves 6, which is in range.
        text.backSpace();
        assertNull(text.validationError());
        // With no limits, plain fails only because it is empty.
        assertEquals("Please check the form fields", plain.validationError());
        int[] boxes = {R.id.firstCoordinateField, R.id.secondCoordinateField, R.id.thirdCoordinateField};
        // " 5 " is three characters but fails the minimum of 2, so boxes are trimmed before they
        // are counted.
        String[] typed = {"12", "34", " 5 "};
        for (int i = 0; i < 3; i++) ((EditText) coordinates.getView().findViewById(boxes[i])).setText(typed[i]);
        assertEquals("All fields must have at least 2 characters", coordinates.validationError());
        ((EditText) coordinates.getView().findViewById(boxes[2])).setText("56");
        assertNull(coordinates.validationError());
        // getValue gives the three boxes in their order.
        assertArrayEquals(new String[]{"12", "34", "56"}, coordinates.getValue());
    }

    @Test
    public void traceSkipsAbortForTheLastActionAndListsEveryStep() {
        automaton.type = "bank-login";
        // With no trace yet, lastAction is empty.
        assertEquals("", automaton.lastAction());
        automaton.saveTrace("step-2", "u1");
        // abort is traced but not taken as the last action; step-2 remains.
        automaton.saveTrace("abort", "u2");
        assertEquals("BANK_LOGIN_STEP_2", automaton.lastAction());
        assertEquals("step-2", automaton.task.lastMeaninfulAction);
        // Readable form: type:step on each line, then error:message.
        assertEquals("bank-login:step-2\nbank-login:abort\nerror:boom", automaton.getTrace(false, "boom"));
        // Data form: type, step and UUID joined by DATA, entries joined by the dashed separator.
        // The error is left out.
        assertEquals("bank-login" + DATA + "step-2" + DATA + "u1*----*----*----*----*bank-login" + DATA + "abort" + DATA + "u2", automaton.getTrace(true, "boom"));
    }

    private static JavaScriptResult result(String value) {
        // onResult does nothing, so only the parsing of the stored value is tested.
        JavaScriptResult r = new JavaScriptResult("t") {
            @Override
            public void onResult() {
            }
        };
        r.setResultValue(value);
        return r;
    }

    @Test
    public void pageValuesParseByTheirShape() {
        assertTrue(result("true").getBooleanResult());
        // Only the literal true is true. A quoted string, null or an object is false.
        for (String no : new String[]{"false", "\"undefined\"", "null", "{}", "\"yes\""}) assertFalse(no, result(no).getBooleanResult());
        assertEquals("a b", result("\"a b\"").getStringResult());
        assertEquals(42, (int) result("42").getIntegerResult());
        assertArrayEquals(new String[]{"x", "y"}, result("[\"x\",\"y\"]").getStringArrayResult());
        assertEquals("v", result("{\"k\":\"v\"}").getMapResult().get("k"));
        assertEquals("2", result("[{\"n\":\"1\"},{\"n\":\"2\"}]").getMapArrayResult()[1].get("n"));
        // A value of the wrong shape gives null: an array asked for as a map, a string as an
        // array, a mixed array as an array of maps.
        assertNull(result("[\"x\"]").getMapResult());
        assertNull(result("\"x\"").getStringArrayResult());
        assertNull(result("[1,\"x\"]").getMapArrayResult());
    }

    @Test
    public void timelineKeepsTheLastTwoCheckpointsWithPageAlertAndHosts() throws Exception {
        // The HTML dump answer fills the frame and source URL parts of the XML; the alert answer
        // fills the alert element.
        page.answers.put("getHtml", "{\"main-frame\":{\"url\":\"https://bank.example/login?x=1\",\"source\":\"<p>hi</p>\"}}");
        page.answers.put("getAlertMessage", "\"Clave bloqueada\"");
        TimelineTracker timeline = khenshin.getTimelineTracker();
        timeline.clear();
        int[] done = {0};
        // Three checkpoints, each with a callback. All three callbacks run, but only the last two
        // checkpoints are kept.
        for (String m : new String[]{"one", "two", "three"}) timeline.addCheckpoint(m, () -> done[0]++);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        timeline.addVisitedHost("bank.example", new InetAddress[]{loopback, loopback}, "https://bank.example/a");
        automaton.saveTrace("login", "u1");
        String xml = timeline.getTimelineXml("timeout");
        assertEquals(3, done[0]);
        // Splitting on <checkpoint> yields one more piece than there are checkpoints.
        assertEquals(2, xml.split("<checkpoint>").length - 1);
        assertFalse(xml.contains("<message>one</message>"));
        // Each checkpoint's message is wrapped in a second message element.
        assertTrue(xml, xml.contains("<message><message>two</message></message>"));
        // The page URL is also split into scheme and host.
        assertTrue(xml.contains("<source_url>https://bank.example/login?x=1</source_url><scheme>https</scheme><host>bank.example</host>"));
        // The frame source is XML-escaped.
        assertTrue(xml.contains("<frame><name>main-frame</name><url>https://bank.example/login?x=1</url><source>&lt;p&gt;hi&lt;/p&gt;</source></frame>"));
        assertTrue(xml.contains("<alert>Clave bloqueada</alert>"));
        // The trace uses the data form, with DATA separators.
        assertTrue(xml.contains("<payment><id>pay-1</id></payment><trace>web-bank" + DATA + "login" + DATA + "u1</trace>"));
        assertTrue(xml.contains("<pay-automaton><id>7</id></pay-automaton><error>timeout</error>"));
        String ip = loopback.getHostAddress();
        // Both addresses are listed, comma-joined, even when they are the same.
        assertTrue(xml.contains("<hostname>bank.example</hostname><ips>" + ip + "," + ip + "</ips>"));
        assertTrue(xml.contains("<witness-urls>https://bank.example/a</witness-urls>"));
        // A null error leaves out the error element.
        assertFalse(timeline.getTimelineXml(null).contains("<error>"));
    }
}
