/*
 * Runs a payment's Kikaiju script in an embedded Duktape JavaScript engine and turns the result of
 * each step into app navigation. startKikaiju binds the Java objects the script calls (network,
 * console, logger, automaton), injects the task parameters and calls Kikaiju.start. Every later
 * script call goes through evaluateInKikaiju, which runs it off the main thread, parses the
 * returned JSON into a Response and dispatches on its status. ask opens a form, forward calls the
 * named callback, success and abort end on the exit screen, and fail either ends or falls back to
 * the regular automaton. State is shared through Khenshin and its currentTask.
 */
package com.torsania.khenshin.kabuto;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.WorkerType;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.ExitActivity;
import com.torsania.khenshin.activities.KabutoFormActivity;
import com.torsania.khenshin.domain.DiscardableApiCallBack;
import com.torsania.khenshin.kabuto.kikaijuDTO.ParamsHolderInterface;
import com.torsania.khenshin.kabuto.kikaijuDTO.Request;
import com.torsania.khenshin.kabuto.kikaijuDTO.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.duktape.Duktape;

import org.json.JSONException;
import org.json.JSONObject;

public class Kabuto implements ConsoleInterface, LoggerInterface, ParamsHolderInterface {
    private String TAG = Kabuto.class.getSimpleName();
    /**
     * Created in startKikaiju and used by every evaluateInKikaiju call, so startKikaiju has to run
     * first.
     */
    private Duktape duktape;
    private Khenshin khenshin;
    public static final String EXTRA_RESPONSE = "EXTRA_RESPONSE";
    /**
     * Set by HTTPClient before each request it sends, so it holds the URL the script last
     * requested, not the URL reached after a redirect.
     */
    private String currentUrl;

    private Gson gson;

    public Kabuto(Khenshin khenshin) {
        this.khenshin = khenshin;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();
    }

    /**
     * Each call creates a new engine and a new HTTPClient, so script globals and cookies start
     * empty.
     */
    public void startKikaiju() {
        try {
            duktape = Duktape.create();
            duktape.set("network", NetworkInterface.class, new HTTPClient(khenshin));
            duktape.set("console", ConsoleInterface.class, this);
            duktape.set("logger", LoggerInterface.class, this);
            duktape.set("automaton", ParamsHolderInterface.class, this);
            // KikaijuParams holds the task parameters plus amount, subject and currency_code;
            // those three are put last and overwrite a parameter of the same name.
            JSONObject paramsObject = new JSONObject();
            for (String key:khenshin.currentTask.parameters.keySet()) {
                paramsObject.put(key,khenshin.currentTask.parameters.get(key));
            }
            paramsObject.put("amount", khenshin.currentTask.amount);
            paramsObject.put("subject", khenshin.currentTask.subject);
            paramsObject.put("currency_code", khenshin.currentTask.currency.getCode());
            // escape for embedding in a single-quoted JS string literal
            String paramsJson = paramsObject.toString().replace("\\", "\\\\").replace("'", "\\'");
            duktape.evaluate(String.format("var KikaijuParams = JSON.parse('%s');",paramsJson));
            // Tells the script that forward results may carry a delay, which the forward branch
            // below honors.
            duktape.evaluate("var KhenshinCapabilities = {delaySupported: true}");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The task's script runs even if building the parameters failed. It has to define the
        // global Kikaiju object that start and every later callback are called on.
        duktape.evaluate(khenshin.currentTask.kikaiju);

        // A plain Object serializes with Gson as {}, so start receives an empty JSON object.
        evaluateInKikaiju("start", new Object());
    }
    /**
     * Calls Kikaiju.<funcName> with the request as a JSON string and expects a JSON string back. A
     * script exception is caught in JavaScript and returned as a fail result carrying e.message.
     * The work runs on an AsyncTask background thread, so the UI steps below go through
     * runOnUiThread. Because execute() uses AsyncTask's serial executor, script calls run one at a
     * time.
     */
    private void evaluateInKikaiju(final String funcName, final Object request){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // escape for embedding in a single-quoted JS string literal
                final String requestJson = gson.toJson(request).replace("\\", "\\\\").replace("'", "\\'");
                final String script = String.format("try{Kikaiju.%s('%s')}catch(e){JSON.stringify({status: \"fail\", message: e.message});}", funcName, requestJson);
                Log.d(TAG, "to eval " + script);
                // The server is notified of every script call by function name before the call is
                // evaluated; the notification is queued, not awaited.
                khenshin.automatonApi.notifyOperationEvent(khenshin.currentTask.paymentExternalId,"kikaiju",funcName).enqueue(new DiscardableApiCallBack<>(khenshin));
                final Response response = gson.fromJson((String) duktape.evaluate(script), Response.class);
                // Records the latest call except the terminal names fail, abort and success. For
                // example, start followed by a callback named login leaves login.
                if (!"fail".equals(funcName) &&
                        !"abort".equals(funcName) &&
                        !"success".equals(funcName)){
                    khenshin.currentTask.lastMeaninfulAction = funcName;
                }
                Runnable runneable = new Runnable(){
                    @Override
                    public void run() {
                        // A non-null status outside these six cases schedules nothing further.
                        switch (response.status) {
                            case "ask": {
                                LogWrapper.d(TAG,"ASK: " + response);
                                khenshin.setWaitingForInput(true);
                                askUser(response);
                                break;
                            }
                            case "forward": {
                                LogWrapper.d(TAG,"FORWARD: " + response);
                                khenshin.setWaitingForInput(response.pause);
                                // delay is in seconds; for example, 3 sleeps 3000 ms on the
                                // current thread before the next callback is started.
                                if (response.delay > 0) {
                                    try {
                                        LogWrapper.d(TAG,"DELAY: " + response.delay);
                                        Thread.sleep(response.delay * 1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Continues with response.callback, possibly behind a
                                // pre-authorization notice, before any progress message from the
                                // script is shown.
                                checkNotifyPreAuthorizationAndContinue(response);
                                if (!Util.isEmpty(response.message)) {
                                    khenshin.showProgressMessage(response.message);
                                }
                                break;
                            }
                            case "success": {
                                LogWrapper.d(TAG,"SUCCESS: " + response);
                                khenshin.setWaitingForInput(false);
                                // The server is told of completion before the success screen
                                // opens; success-delayed calls notifyOperationDelayed instead.
                                khenshin.notifyOperationComplete();
                                success(response, false);
                                break;
                            }
                            case "success-delayed": {
                                LogWrapper.d(TAG,"SUCCESS-DELAYED: " + response);
                                khenshin.setWaitingForInput(false);
                                khenshin.notifyOperationDelayed();
                                success(response, true);
                                break;
                            }
                            case "abort": {
                                LogWrapper.e(TAG,"ABORT: " + response);
                                khenshin.setWaitingForInput(false);
                                abort(response);
                                break;
                            }
                            case "fail": {
                                Log.e(TAG,"FAIL: " + response);
                                khenshin.setWaitingForInput(false);
                                // The failed function name and message are reported before fail
                                // chooses between the exit screen and the fallback.
                                khenshin.notifyKikaijuException(funcName,response.message);
                                fail(response);
                                break;
                            }
                        }
                    }
                };
                // Once a conciliation request has been sent, an ask/forward that needs a
                // pre-authorization notice runs only through notifyOperationCancel; an abort runs
                // directly, as abort() sends that notice itself. Every other outcome runs directly.
                if (!khenshin.isRequestForConciliationSent()){
                    runneable.run();
                } else {
                    if ("abort".equals(response.status))
                        runneable.run();
                    else if (("ask".equals(response.status) ||
                            "forward".equals(response.status)) && response.notifyPreAuthorization)
                        khenshin.notifyOperationCancel(runneable);
                    else
                        runneable.run();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Continues the script with response.callback, passing this response's form as the request
     * body. With notifyPreAuthorization set, the continuation goes to notifyPreTransaction as its
     * first runnable. A data-error exit screen, cancelling to cancelUrl, goes as its second; which
     * one runs is decided there.
     */
    public void checkNotifyPreAuthorizationAndContinue(final Response response) {
        Request body = new Request();
        body.form = response.form;
        if (response.notifyPreAuthorization) {
            khenshin.notifyPreTransaction(new Runnable() {
                @Override
                public void run() {
                    khenshin.getKabuto().evaluateInKikaiju(response.callback,body);
                }
            },new Runnable() {
                @Override
                public void run() {
                    showExitActivity(khenshin.getString(R.string.errorTitle),khenshin.getString(R.string.dataError),R.layout.khenshin_process_failure,Activity.RESULT_CANCELED,khenshin.currentTask.cancelUrl);
                }
            });
        } else {
            khenshin.getKabuto().evaluateInKikaiju(response.callback,body);
        }
    }

    /**
     * Puts the whole Response in the intent, which putExtra accepts only for a Serializable or
     * Parcelable object. FLAG_ACTIVITY_FORWARD_RESULT hands the current activity's result request
     * on to the form before the current activity finishes.
     */
    private void askUser(final Response response) {
        khenshin.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(khenshin.getCurrentActivity(), KabutoFormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(EXTRA_RESPONSE, response);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                khenshin.getCurrentActivity().startActivity(intent);
                khenshin.getCurrentActivity().finish();
            }
        });
    }

    /**
     * Ends on the failure exit screen with RESULT_CANCELED and cancelUrl, using the script's
     * message only when it is non-empty. After a conciliation request, the screen is shown only
     * through notifyOperationCancel.
     */
    private void abort(Response response) {
        final String title;
        String message;

        title = khenshin.getString(R.string.automatonFailureTitle);
        message = khenshin.getString(R.string.automatonFailureMessage);
        if (response.message != null && !response.message.isEmpty())
            message = response.message;

        final String finalMessage = message;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showExitActivity(title,finalMessage,R.layout.khenshin_process_failure,Activity.RESULT_CANCELED,khenshin.currentTask.cancelUrl);
            }
        };
        if (khenshin.isRequestForConciliationSent()) {
            khenshin.notifyOperationCancel(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * After a conciliation request, a script failure is shown as a warning with RESULT_OK and
     * returnUrl rather than as a cancellation.
     */
    private void showFailAfterNotifyPreAuthorization(Response response) {
        showExitActivity(khenshin.getString(R.string.automatonFailureAfterConciliationTitle),khenshin.getString(R.string.automatonFailureAfterConciliationMessage), R.layout.khenshin_process_warning, Activity.RESULT_OK,khenshin.currentTask.returnUrl);
    }

    /**
     * On the UI thread: hides the progress dialog, starts ExitActivity with the given texts,
     * layout, result code, exit URL and payment id, forwards the result request and finishes the
     * current activity.
     */
    private void showExitActivity(final String title, final String message, final int layoutResource, final int resultCode, final String exitUrl) {
        khenshin.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                khenshin.hideProgressDialog();
                Activity ac = khenshin.getCurrentActivity();
                Intent intent = new Intent(ac, ExitActivity.class);
                intent.putExtra(KhenshinConstants.EXTRA_TITLE, title);
                intent.putExtra(KhenshinConstants.EXTRA_INTENT_URL, exitUrl);
                intent.putExtra(KhenshinConstants.EXTRA_MESSAGE, message);
                intent.putExtra(KhenshinConstants.EXTRA_LAYOUT_RESOURCE, layoutResource);
                intent.putExtra(KhenshinConstants.EXTRA_RESULT_CODE, resultCode);
                intent.putExtra(KhenshinConstants.EXTRA_PAYMENT_ID,khenshin.currentTask.paymentExternalId);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                ac.startActivity(intent);
                ac.finish();
            }
        });
    }

    /**
     * Before any conciliation request, a failure is not final. A snackbar offers to stop the
     * payment while the task is restarted as KIKAIJU_AUTOMATON_FALLBACK with its script emptied.
     */
    private void fail(Response response) {
        if (khenshin.isRequestForConciliationSent()) {
            showFailAfterNotifyPreAuthorization(response);
        } else {
            View v = khenshin.getCurrentActivity().findViewById(android.R.id.content);
            Snackbar snackbar = Snackbar.make(v, R.string.bankTimeoutRetrying, Snackbar.LENGTH_LONG)
                    .setAction(R.string.stopPayment, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Activity ac = khenshin.getCurrentActivity();
                            // The stop action acts only if the activity current at click time is
                            // an AutomataFormActivity; otherwise the click does nothing.
                            if (ac instanceof AutomataFormActivity) {
                                AutomataFormActivity activity = (AutomataFormActivity) ac;
                                activity.stopPayment();
                            }
                        }
                    });
            snackbar.show();

            LogWrapper.d(TAG,"fallback to regular automaton");
            khenshin.currentTask.kikaiju = "";
            khenshin.currentTask.workerType = WorkerType.KIKAIJU_AUTOMATON_FALLBACK;
            khenshin.startTask();

        }
    }

    /**
     * A plain success sets no title or layout extras, only the message, return URL and payment id.
     * A delayed one adds the delayed title and the warning layout.
     */
    private void success(Response response, boolean delayed) {
        khenshin.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity ac = khenshin.getCurrentActivity();
                Intent intent = new Intent(ac, ExitActivity.class);
                // A SUCCESS_MESSAGE parameter overrides the default text; for a delayed success it
                // is replaced again by the script's message or the delayed default.
                String successMessage = khenshin.getGlobalParameterOrParameter("SUCCESS_MESSAGE");
                if (successMessage == null)
                    successMessage = khenshin.getString(R.string.paymentSuccessMessage);

                intent.putExtra(KhenshinConstants.EXTRA_MESSAGE, successMessage);

                if (delayed) {
                    intent.putExtra(KhenshinConstants.EXTRA_TITLE, khenshin.getString(R.string.paymentSucessDelayedTitle));
                    if (response.message != null && !response.message.isEmpty()) {
                        intent.putExtra(KhenshinConstants.EXTRA_MESSAGE, response.message);
                    } else {
                        intent.putExtra(KhenshinConstants.EXTRA_MESSAGE, khenshin.getString(R.string.paymentSuccessDelayedMessage));
                    }
                    intent.putExtra(KhenshinConstants.EXTRA_LAYOUT_RESOURCE, R.layout.khenshin_process_warning);
                }

                intent.putExtra(KhenshinConstants.EXTRA_INTENT_URL, khenshin.currentTask.returnUrl);
                intent.putExtra(KhenshinConstants.EXTRA_PAYMENT_ID,khenshin.currentTask.paymentExternalId);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                ac.startActivity(intent);
                ac.finish();
            }
        });
    }

    @Override
    public void logData(String key, String data) {
        //do we need to log this data?
    }

    @Override
    public void log(String message) {
        LogWrapper.d(TAG, message);
        // Each script log line is also reported as a Kikaiju event, not only written to the log.
        khenshin.notifyOperationKikaijuEvent(message);
    }

    @Override
    public void print(String message) {
        // print shows the message in the progress dialog rather than logging it.
        khenshin.showProgressDialog(message);
    }

    @Override
    public void setParam(String paramName, String value) {
        LogWrapper.d(TAG,"SETPARAM " + paramName + " = " + value);
        // Stored as a one-element array, replacing any earlier values under that name; for
        // example, setParam("x","5") then getParam("x") returns 5.
        khenshin.getGlobalParameters().put(paramName,new String[]{value});
    }

    @Override
    public String getParam(String paramName) {
        LogWrapper.d(TAG,"GETPARAM " + paramName);
        String[] values = khenshin.getGlobalParameters().get(paramName);
        // A missing name and an empty array both give "", so the script cannot tell an absent
        // parameter from an empty value.
        if (values != null && values.length > 0)
            return values[0];
        return "";
    }

    /**
     * Package-private, so only classes in this package, such as HTTPClient, update it.
     */
    void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }
}
