/*
 * Runs a web automation as a map of named actions, each started on the UI thread against the
 * shared web client. start looks up an action, reports the event to the automaton API, binds the
 * web client to this instance and runs the action. changeAction is the transition point: it
 * cancels the pending timeout, sends an analytics event, then either ends the run on "succeeded"
 * or starts the named action. A delayed runnable posted on khenshin reports "timeout" unless a
 * transition cancels it first. saveTrace records visited states in order, and lastAction and
 * getTrace read them back.
 */
package com.torsania.khenshin.automaton;

import android.content.Context;
import android.net.http.SslCertificate;
import android.os.Bundle;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinContextWrapper;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.Task;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.automaton.action.Action;
import com.torsania.khenshin.domain.DiscardableApiCallBack;
import com.google.android.gms.analytics.HitBuilders;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class Automaton extends KhenshinContextWrapper {

    private static final String TAG = "Automaton";

    private static final String SEPARATOR_STEP = "*----*----*----*----*";
    private static final String SEPARATOR_DATA = "*====*====*====*====*";
    public Map<String, Action> actions;
    public Long id;
    public String type;
    public Action currentAction;
    public String userAgent;
    public WebClient webClient;
    /**
     * Shared task object: saveTrace writes its lastMeaninfulAction and the succeeded branch of
     * changeAction writes its certificateFingerprint.
     */
    public Task task;
    public boolean retryEnabled;
    public boolean retried;
    public boolean followPopups;
    /**
     * A single instance is reused so that removeCallbacks cancels exactly the runnable that was
     * posted.
     */
    private Runnable actionTimeoutRunnable = new Runnable() {
        public void run() {
            doTimeout();
        }
    };
    /**
     * Ordered record of visited states, appended by saveTrace and read by lastAction and getTrace.
     */
    private List<Map<String, String>> traceList = new ArrayList<Map<String, String>>();

    public Automaton(Khenshin khenshinInstance, Context context) {
        super(khenshinInstance, context);
    }

    public Action getAction(String action) {
        return actions.get(action);
    }

    /**
     * Acts only on names present in actions; an unknown name does nothing, not even the API
     * notification.
     */
    public void start(final String action, final Parameters param) {
        if (actions.containsKey(action)) {
            currentAction = actions.get(action);

            khenshin.automatonApi
                    .notifyOperationEvent(task.paymentExternalId, type, action)
                    .enqueue(new DiscardableApiCallBack<>(khenshin));

            // currentAction is assigned before this is posted and read when it runs, so if start
            // is called twice before the UI thread runs, both runnables run the later action.
            khenshin.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    webClient.setAutomaton(Automaton.this);
                    LogWrapper.i(TAG, "Starting " + currentAction.toString());
                    // Cleared before the action runs so the last alert reflects only alerts raised
                    // after this action began.
                    webClient.clearLastAlert();
                    currentAction.doAction(param);
                }
            });

        }
    }

    public void stop() {
        stopTimeoutTimer();

        LogWrapper.i(TAG, "Automaton execution stopped!");

        khenshin.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                webClient.loadUrl("about:blank");
            }
        });

    }

    public void changeAction(final String action, final Parameters param) {
        // Cancels the previous action's timeout first so it cannot fire mid-transition; a new
        // timeout exists only if startTimeoutTimer is called again.
        stopTimeoutTimer();

        if (khenshin.getGoogleAnalyticsTracker() != null)
            khenshin.getGoogleAnalyticsTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(action)
                    .build());

        // abort takes the same path as any other name; only succeeded ends the run.
        if ("abort".equals(action)) {
            //Restart automaton
            start(action, param);
        } else if ("succeeded".equals(action)) {
            //Stop automaton
            khenshin.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {


                    LogWrapper.d(TAG, "FINGERPRINT FOR URL: " + webClient.getUrl());
                    SslCertificate cert = webClient.getCertificate();
                    if (cert!=null) {
                        LogWrapper.d(TAG, "CERTIFICATE: " + cert);
                        // The encoded certificate is read from the saved Bundle under the
                        // x509-certificate key and hashed with Util.sha1 into the task's
                        // fingerprint; if that key is missing, the keys present are logged and the
                        // fingerprint is left as it was.
                        Bundle b = SslCertificate.saveState(cert);
                        byte[] x509Bytes = b.getByteArray("x509-certificate");
                        if (x509Bytes!=null) {
                            task.certificateFingerprint = Util.sha1(x509Bytes);
                            LogWrapper.d(TAG, "FINGERPRINT: " + task.certificateFingerprint);
                        } else {
                            LogWrapper.d(TAG, "NO x506-certificate");
                            for (String key : b.keySet()) {
                                LogWrapper.d(TAG, "KEY: " + key);
                            }
                        }
                    } else {
                        LogWrapper.d(TAG, "NO CERTIFICATE");
                    }

                    // The page is blanked before khenshin is told the run ended, with succeeded
                    // and the given parameters.
                    webClient.loadUrl("about:blank");

                    LogWrapper.i(TAG, "Automaton execution stopped!");

                    LogWrapper.i(TAG, "Automaton execution finished");

                    khenshin.automatonStopped(action, param);
                }
            });
        } else
            start(action, param);
    }

    /**
     * Removing first keeps at most one pending timeout; getAutomatonTimeout is in seconds, so a
     * value of 30 posts the runnable 30000 ms later.
     */
    public void startTimeoutTimer() {
        LogWrapper.d(TAG, "TIMER STARTED");
        khenshin.removeCallbacks(actionTimeoutRunnable);
        khenshin.postDelayed(actionTimeoutRunnable, khenshin.getAutomatonTimeout() * 1000);
        khenshin.timerRunning = true;
    }

    void stopTimeoutTimer() {
        LogWrapper.d(TAG, "TIMER STOPPED");
        khenshin.removeCallbacks(actionTimeoutRunnable);
        khenshin.timerRunning = false;
    }

    /**
     * Runs on khenshin's handler when no transition cancelled the timer; it reports timeout with
     * the current action's parameters and does not blank the page as stop does.
     */
    private void doTimeout() {
        LogWrapper.i(TAG, "Timeout reached!");

        khenshin.automatonStopped("timeout", currentAction.getParameters());
    }

    /**
     * Only lower-case abort is kept out of lastMeaninfulAction; any other state string overwrites
     * it.
     */
    public void saveTrace(String state, String uuid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("automaton", type);
        map.put("state", state);
        map.put("uuid", uuid);

        traceList.add(map);

        if (!"abort".equals(state)) {
            task.lastMeaninfulAction = state;
        }
    }

    /**
     * Builds AUTOMATON_STATE in upper case with hyphens turned into underscores: type login-flow
     * and state enter-pass give LOGIN_FLOW_ENTER_PASS. An empty trace gives an empty string.
     */
    public String lastAction() {
        if (traceList == null || traceList.size() == 0) {
            return "";
        }

        Map<String, String> last = traceList.get(traceList.size() - 1);

        //Use the next to last action in case the last one was ABORT
        if ("ABORT".equals(last.get("state").toUpperCase()) && traceList.size() > 1) {
            last = traceList.get(traceList.size() - 2);
        }

        return (last.get("automaton").toUpperCase() + "_" + last.get("state").toUpperCase()).replace('-', '_');
    }

    /**
     * html mode joins fields with SEPARATOR_DATA and entries with SEPARATOR_STEP, and ignores
     * errorMsg; plain mode writes one automaton:state line per entry, then error: and the message
     * when it is non-empty.
     */
    String getTrace(boolean html, String errorMsg) {
        StringBuilder trace = new StringBuilder();

        Map<String, String> map;

        if (html) {
            for (ListIterator<Map<String, String>> it = traceList.listIterator(); it.hasNext(); ) {
                // hasPrevious is false only before the first next, so the step separator falls
                // between entries: two entries give A*====*S*====*U*----*A*====*S*====*U.
                if (it.hasPrevious())
                    trace.append(SEPARATOR_STEP);

                map = it.next();

                trace.append(map.get("automaton"))
                        .append(SEPARATOR_DATA)
                        .append(map.get("state"))
                        .append(SEPARATOR_DATA)
                        .append(map.get("uuid"));
            }
        } else {
            for (Map<String, String> step : traceList) {
                trace.append(step.get("automaton"))
                        .append(":")
                        .append(step.get("state"))
                        .append("\n");
            }
            if (errorMsg != null && errorMsg.length() >= 1)
                trace.append("error:").append(errorMsg);
        }

        return trace.toString();
    }

    /**
     * Changes the given task in place rather than a copy, clearing receiverName and the
     * fingerprint and zeroing amount; actions, type and webClient stay null.
     */
    public static Automaton getEmpty(Khenshin khenshinInstance, Context context, Task task) {
        Automaton emptyAutomaton = new Automaton(khenshinInstance, context);

        emptyAutomaton.task = task;

        emptyAutomaton.task.receiverName = "";
        emptyAutomaton.task.amount = BigDecimal.ZERO;
        emptyAutomaton.task.certificateFingerprint = "";

        return emptyAutomaton;
    }

}
