/*
 * Fetches a payment's automatons from the server, parses them into currentTask and runs them. It
 * also reports progress and outcome to the server and tracks the resumed activity to show dialogs,
 * toasts and progress. Network results reach the main thread through one handler, both Retrofit
 * callbacks via its callback executor and the raw OkHttp fetch via explicit posts. A
 * StartPaymentActivity being created resets currentTask. A parsed task replaces it and clears the
 * global parameters before it starts. Stored credentials are kept as JSON in private shared
 * preferences, keyed by each task's external id.
 */
package com.torsania.khenshin;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.FormActivity;
import com.torsania.khenshin.activities.KhenshinActivity;
import com.torsania.khenshin.activities.StartPaymentActivity;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.DumpApiInterface;
import com.torsania.khenshin.automaton.Parameters;
import com.torsania.khenshin.automaton.TimelineTracker;
import com.torsania.khenshin.automaton.WebClientFactory;
import com.torsania.khenshin.automaton.action.ErrorAction;
import com.torsania.khenshin.automaton.action.SuccessAction;
import com.torsania.khenshin.automaton.dto.BlockedResourceDTO;
import com.torsania.khenshin.automaton.dto.BlockedResourcesDTO;
import com.torsania.khenshin.automaton.dto.MandatoryResourcesDTO;
import com.torsania.khenshin.automaton.dto.OptionalResourcesDTO;
import com.torsania.khenshin.domain.ApiCallBack;
import com.torsania.khenshin.domain.ApiReponse;
import com.torsania.khenshin.domain.DiscardableApiCallBack;
import com.torsania.khenshin.domain.Payment;
import com.torsania.khenshin.kabuto.Kabuto;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The engine the host app creates once: it fetches and parses the automatons, runs the task's
 * worker, talks to the payment server and keeps the current screen through the activity lifecycle
 * callbacks. Network results are handled on the main thread.
 */
public class Khenshin extends ContextWrapper implements KhenshinInterface {

    private static final String TAG = Khenshin.class.getSimpleName();
    /**
     * The action every automaton starts with.
     */
    private static final String FIRST_ACTION = "start";

    public TaskApiInterface automatonApi;
    /**
     * Never null: the constructor and each new StartPaymentActivity set an empty task, and a
     * successful parse replaces it.
     */
    public Task currentTask;
    /**
     * Reset to false every time an automaton task starts or restarts.
     */
    public boolean timerRunning;

    private final String baseUrl;
    /**
     * One client serves both Retrofit and the raw automaton fetch.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    private final DumpApiInterface dumpApi;
    /**
     * Bound to the main looper; every network result and postDelayed runnable runs here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private final TimelineTracker timelineTracker;
    /**
     * Replaced by a fresh instance each time a KIKAIJU task starts.
     */
    private Kabuto kabuto;
    /**
     * The last resumed activity, cleared only when that same activity is destroyed; null between
     * screens or before the first one.
     */
    private Activity currentActivity;
    private ProgressDialog progressDialog;
    private Tracker googleAnalyticsTracker;

    private int continueButtonStyle = 1;
    private boolean showBrowserBar;
    private boolean skipExitPage;
    private boolean storeCredentials;
    /**
     * Seconds.
     */
    private int automatonTimeout = 30;
    private boolean retryEnabled = true;

    private boolean runningAutomaton;
    private boolean waitingForInput;
    /**
     * Set only by a successful pre-authorization notice and reset when a new task is parsed.
     */
    private boolean requestForConciliationSent;
    private boolean saveCredentialsAsked;
    private boolean shouldReauthenticate = true;

    /**
     * Concurrent map; cleared each time a task is parsed, so values never carry over between
     * tasks.
     */
    private Map<String, String[]> globalParameters = new ConcurrentHashMap<>();
    private Parameters debugParameters;
    private String automatonsSource;
    private String minimunVersion;
    private String marketUrl;
    private boolean suspicious;
    private BlockedResourcesDTO blockedResources;
    private OptionalResourcesDTO optionalResources;
    private MandatoryResourcesDTO mandatoryResources;
    /**
     * Every URL passed to shouldBlockUrl is added here; nothing in this class removes entries.
     */
    private Set<String> visitedURLs = new CopyOnWriteArraySet<>();

    /**
     * @param baseUrl the payment server's address, ending with "/"
     */
    public Khenshin(Application application, String baseUrl) {
        super(application);
        this.baseUrl = baseUrl;
        // Retrofit needs the base URL to end in "/" to resolve the relative API paths.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                }).build();
        automatonApi = retrofit.create(TaskApiInterface.class);
        dumpApi = retrofit.create(DumpApiInterface.class);
        // Built after the APIs and before the empty task, so everything the task may use already
        // exists.
        timelineTracker = new TimelineTracker(this, this);
        kabuto = new Kabuto(this);
        currentTask = Task.getEmpty(this, this);
        // Registered last; from here on onActivityResumed keeps currentActivity pointing at the
        // last resumed screen.
        application.registerActivityLifecycleCallbacks(this);
    }

    // Host settings

    public void setContinueButtonStyle(int continueButtonStyle) {
        this.continueButtonStyle = continueButtonStyle;
    }

    public void setShowBrowserBar(boolean showBrowserBar) {
        this.showBrowserBar = showBrowserBar;
    }

    public void setSkipExitPage(boolean skipExitPage) {
        this.skipExitPage = skipExitPage;
    }

    public void setStoreCredentials(boolean storeCredentials) {
        this.storeCredentials = storeCredentials;
    }

    public void setAutomatonTimeout(int seconds) {
        this.automatonTimeout = seconds;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public int getContinueButtonStyle() {
        return continueButtonStyle;
    }

    public boolean isShowBrowserBar() {
        return showBrowserBar;
    }

    public boolean isSkipExitPage() {
        return skipExitPage;
    }

    public boolean getStoreCredentials() {
        return storeCredentials;
    }

    public int getAutomatonTimeout() {
        return automatonTimeout;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    @Override
    public void setGoogleAnalyticsTracker(Tracker tracker) {
        this.googleAnalyticsTracker = tracker;
    }

    public Tracker getGoogleAnalyticsTracker() {
        return googleAnalyticsTracker;
    }

    // Starting a task

    public void fetchAndStartAutomaton(Payment payment) {
        // The cancel URL is null when the payment has no urls; abortStart then returns to the host
        // without one.
        fetchAutomaton("payment", payment.getPaymentId(), null, payment.getUrls() != null ? payment.getUrls().getCancel() : null);
    }

    public void fetchAndStartAutomaton(String automatonId, Bundle params) {
        fetchAutomaton("automaton", automatonId, params, null);
    }

    public void fetchAndStartAutomatonByAutomatonRequestId(String requestId) {
        fetchAutomaton("request", requestId, null, null);
    }

    public void fetchAndStartAutomatonByFingerprint(String fingerprint) {
        fetchAutomaton("fingerprint", fingerprint, null, null);
    }

    /**
     * GETs baseUrl + "automatons/{kind}/{id}"; the body is the automatons XML.
     */
    private void fetchAutomaton(String kind, String id, final Bundle params, final String cancelUrl) {
        // Each part is added as an encoded path segment. With a baseUrl ending in "/api/", kind
        // "payment" and id "pay-web", the request goes to ".../api/automatons/payment/pay-web".
        HttpUrl url = HttpUrl.parse(baseUrl).newBuilder().addPathSegment("automatons").addPathSegment(kind).addPathSegment(id).build();
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                handler.post(new Runnable() {
                    public void run() {
                        // A connection failure shows the exception's message and sends the user
                        // back to the host as cancelled.
                        abortStart(e.getLocalizedMessage(), cancelUrl);
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, final okhttp3.Response response) throws IOException {
                // The body is read on OkHttp's thread, since reading blocks. Only the parse or
                // abort step is posted to the main thread.
                final String body = response.body().string();
                handler.post(new Runnable() {
                    public void run() {
                        if (response.isSuccessful()) {
                            parse(body, params, cancelUrl);
                        } else {
                            // A non-2xx answer does not parse the body; it shows e.g. "Error 404:
                            // Not Found" and cancels.
                            abortStart("Error " + response.code() + ": " + response.message(), cancelUrl);
                        }
                    }
                });
            }
        });
    }

    /**
     * The web client is made here, on the main thread, because the parser hands it to the
     * automaton and its actions.
     */
    private void parse(String xml, final Bundle params, final String cancelUrl) {
        // The parser's callbacks decide what happens next: success installs and starts the task,
        // failure logs and cancels with the data-error text.
        new TaskParser(this, this) {
            @Override
            protected void onSuccess(Task task) {
                currentTask = task;
                // Reset before the new task starts, so a previous task's conciliation does not
                // count for this one.
                requestForConciliationSent = false;
                globalParameters.clear();
                if (params != null) {
                    for (String key : params.keySet()) {
                        // Bundle values become strings with String.valueOf, so an int 5 becomes
                        // "5" and a null value becomes "null". They overwrite parameters of the
                        // same name.
                        task.parameters.put(key, String.valueOf(params.get(key)));
                    }
                }
                // The map is never null: a task with nothing stored gets an empty one.
                task.persistantValues = getStoredCredentials(task.externalId);
                // Runs only after parameters and stored values are in place, since the automaton
                // reads them as it starts.
                startTask();
            }

            @Override
            protected void onFailure(Throwable e) {
                LogWrapper.e(TAG, "Automatons could not be read", e);
                abortStart(getString(R.string.dataError), cancelUrl);
            }
        }.parseAutomaton(xml, WebClientFactory.getInstance(this, getCurrentActivity()));
    }

    /**
     * With no Khenshin screen in front, only the toast is shown and nothing returns to the host.
     */
    private void abortStart(String message, String cancelUrl) {
        hideProgressDialog();
        toast(message);
        if (currentActivity instanceof KhenshinActivity) {
            ((KhenshinActivity) currentActivity).goToHostApp(cancelUrl, Activity.RESULT_CANCELED);
        }
    }

    /**
     * Runs currentTask by its worker type. Also used to restart it (retry, script fallback).
     */
    public void startTask() {
        // A KIKAIJU task gets a new Kabuto and returns without touching runningAutomaton, the
        // timer flag or the timeline.
        if (currentTask.workerType == WorkerType.KIKAIJU) {
            kabuto = new Kabuto(this);
            kabuto.startKikaiju();
            return;
        }
        // The automaton starts on the main thread. The flags and timeline are reset first, so a
        // restart begins with an empty timeline.
        runOnMain(new Runnable() {
            public void run() {
                setRunningAutomaton(true);
                timerRunning = false;
                timelineTracker.clear();
                currentTask.automaton.start(FIRST_ACTION, currentTask.parameters);
            }
        });
    }

    public Kabuto getKabuto() {
        return kabuto;
    }

    public void automatonStopped(String actionName, Parameters params) {
        LogWrapper.i(TAG, "Automaton stopped: " + actionName);
        // Cookies are cleared on every stop, whatever the action.
        currentTask.automaton.webClient.removeCookies();
        // Only "succeeded" and "timeout" get further handling here; any other action name only
        // logs and clears cookies.
        if ("succeeded".equals(actionName)) {
            // Order: mark the automaton stopped, send the completion notice, upload the timeline
            // as an ok dump, then run the success action with the final parameters.
            setRunningAutomaton(false);
            notifyOperationComplete();
            uploadDump(true, null);
            SuccessAction success = new SuccessAction(this, this);
            success.setAutomaton(currentTask.automaton);
            success.doAction(params);
        } else if ("timeout".equals(actionName)) {
            // A timeout reports the automaton's last action to the server and uploads an error
            // dump tagged "timeout". It then shows the failure screen with retry offered,
            // returning RESULT_CANCELED to the task's cancel URL when the user leaves.
            automatonApi.notifyAutomatonError(currentTask.paymentExternalId, currentTask.automaton.lastAction())
                    .enqueue(new DiscardableApiCallBack<ApiReponse>(this));
            uploadDump(false, actionName);
            createErrorAction(getString(R.string.automatonFailureTitle), getString(R.string.automatonFailureMessage),
                    R.layout.khenshin_process_failure, Activity.RESULT_CANCELED, currentTask.cancelUrl,
                    currentTask.automaton, params, true).run();
        }
    }

    private void uploadDump(boolean ok, String error) {
        String xml = timelineTracker.getTimelineXml(error);
        // Nothing is uploaded when the tracker has no timeline.
        if (xml == null) return;
        RequestBody body = RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), xml);
        (ok ? dumpApi.uploadOkXmlDump(body) : dumpApi.uploadErrorXmlDump(body)).enqueue(new DiscardableApiCallBack<Void>(this));
    }

    public Runnable createErrorAction(final String title, final String message, final int layoutResource, final int resultCode,
                                      final String exitUrl, final Automaton automaton, final Parameters params, final boolean retry) {
        // Nothing runs until the returned Runnable is run, so callers can post or delay the error
        // screen; all settings are captured when it is created.
        return new Runnable() {
            public void run() {
                ErrorAction errorAction = new ErrorAction(Khenshin.this, Khenshin.this);
                errorAction.setTitle(title);
                errorAction.setMessage(message);
                errorAction.setLayoutResource(layoutResource);
                errorAction.setResultCode(resultCode);
                errorAction.setExitUrl(exitUrl);
                errorAction.setRetry(retry);
                errorAction.setAutomaton(automaton);
                errorAction.doAction(params);
            }
        };
    }

    // Server notices. Path ids are the task's payment external id.

    public void notifyPreTransaction(final Runnable onOk, final Runnable onCancel) {
        automatonApi.notifyPreAuthorization(currentTask.paymentExternalId, currentTask.notifyPreAuthorizationParams)
                .enqueue(new ApiCallBack<ApiReponse>(this) {
                    @Override
                    public void onSuccessReponse(Call<ApiReponse> call, Response<ApiReponse> response) {
                        // The flag is set before onOk runs, so the continuation already sees the
                        // conciliation as sent.
                        requestForConciliationSent = true;
                        onOk.run();
                    }

                    @Override
                    public void onFailureResponse(Call<ApiReponse> call, Response<ApiReponse> response) {
                        // A server refusal and a network failure both end in onCancel. The failure
                        // path first lets the base callback handle the error.
                        onCancel.run();
                    }

                    @Override
                    public void onFailure(Call<ApiReponse> call, Throwable t) {
                        super.onFailure(call, t);
                        onCancel.run();
                    }
                });
    }

    /**
     * The continuation runs whatever the answer.
     */
    public void notifyOperationCancel(final Runnable continuation) {
        automatonApi.notifyOperationCancel(currentTask.paymentExternalId, currentTask.notifyOperationCancelParams)
                .enqueue(new Callback<ApiReponse>() {
                    @Override
                    public void onResponse(Call<ApiReponse> call, Response<ApiReponse> response) {
                        continuation.run();
                    }

                    @Override
                    public void onFailure(Call<ApiReponse> call, Throwable t) {
                        continuation.run();
                    }
                });
    }

    /**
     * hash is the SHA-1 of the data sent.
     */
    public void notifyOperationComplete() {
        // A null notice body is sent as an empty string. The hash is always taken over exactly the
        // bytes of the string sent.
        String data = currentTask.notifyOperationCompleteParams == null ? "" : currentTask.notifyOperationCompleteParams;
        automatonApi.notifyOperationComplete(currentTask.paymentExternalId, data, currentTask.certificateFingerprint, Util.sha1(data.getBytes()))
                .enqueue(new DiscardableApiCallBack<ApiReponse>(this));
    }

    public void notifyOperationDelayed() {
        automatonApi.notifyOperationDelayed(currentTask.paymentExternalId, currentTask.notifyOperationDelayedParams)
                .enqueue(new DiscardableApiCallBack<ApiReponse>(this));
    }

    public void notifyKikaijuException(String funcName, String message) {
        // The engine version goes as a string, next to the task's own external id and the failure
        // parameters.
        automatonApi.notifyKikaijuException(currentTask.paymentExternalId, message, funcName, String.valueOf(KhenshinConstants.ENGINE_VERSION),
                currentTask.externalId, currentTask.notifyOperationFailureParams).enqueue(new DiscardableApiCallBack<ApiReponse>(this));
    }

    public void notifyOperationKikaijuEvent(String message) {
        automatonApi.notifyOperationKikaijuEvent(currentTask.paymentExternalId, message, currentTask.lastMeaninfulAction)
                .enqueue(new DiscardableApiCallBack<ApiReponse>(this));
    }

    /**
     * Before any task is read, the payment id comes from the payment the current screen holds.
     */
    public void notifyFailure() {
        // The fallback is needed when no task was read yet, e.g. after a failed automaton fetch.
        // With neither id, no failure notice is sent.
        String id = currentTask.paymentExternalId;
        if (id == null && currentActivity != null && currentActivity.getIntent().getSerializableExtra(KhenshinConstants.EXTRA_PAYMENT) instanceof Payment) {
            id = ((Payment) currentActivity.getIntent().getSerializableExtra(KhenshinConstants.EXTRA_PAYMENT)).getPaymentId();
        }
        if (id != null) {
            automatonApi.notifyOperationFailure(id, currentTask.notifyOperationFailureParams).enqueue(new DiscardableApiCallBack<ApiReponse>(this));
        }
    }

    public boolean isRequestForConciliationSent() {
        return requestForConciliationSent;
    }

    // State

    @Override
    public Task getCurrentTask() {
        return currentTask;
    }

    @Override
    public boolean isRunningAutomaton() {
        return runningAutomaton;
    }

    public void setRunningAutomaton(boolean runningAutomaton) {
        this.runningAutomaton = runningAutomaton;
    }

    public boolean isWaitingForInput() {
        return waitingForInput;
    }

    public void setWaitingForInput(boolean waitingForInput) {
        this.waitingForInput = waitingForInput;
        timelineTracker.setUiWait(waitingForInput);
    }

    public TimelineTracker getTimelineTracker() {
        return timelineTracker;
    }

    public Map<String, String[]> getGlobalParameters() {
        return globalParameters;
    }

    /**
     * The first value of a global parameter, else the task's parameter, else null.
     */
    public String getGlobalParameterOrParameter(String name) {
        // Globals win: a global ["1","2"] gives "1" even if the task also has the name. An empty
        // array falls through to the task's parameters.
        String[] values = globalParameters.get(name);
        if (values != null && values.length > 0) return values[0];
        return currentTask.parameters != null ? currentTask.parameters.get(name) : null;
    }

    public Parameters getDebugParameters() {
        return debugParameters;
    }

    public void setDebugParameters(Parameters debugParameters) {
        this.debugParameters = debugParameters;
    }

    public String getAutomatonsSource() {
        return automatonsSource;
    }

    public void setAutomatonsSource(String automatonsSource) {
        this.automatonsSource = automatonsSource;
    }

    public void setMinimunVersion(String minimunVersion) {
        this.minimunVersion = minimunVersion;
    }

    public void setMarketUrl(String marketUrl) {
        this.marketUrl = marketUrl;
    }

    public void setSuspicious(boolean suspicious) {
        this.suspicious = suspicious;
    }

    public void setBlockedResources(BlockedResourcesDTO blockedResources) {
        this.blockedResources = blockedResources;
    }

    public void setOptionalResources(OptionalResourcesDTO optionalResources) {
        this.optionalResources = optionalResources;
    }

    public void setMandatoryResources(MandatoryResourcesDTO mandatoryResources) {
        this.mandatoryResources = mandatoryResources;
    }

    /**
     * Called for every page request: records the URL and its host, and blocks a URL that contains
     * a blocked resource's value.
     */
    public boolean shouldBlockUrl(String url) {
        // Each URL is recorded before the block check, so blocked URLs appear in getAllVisitedURLs
        // too.
        visitedURLs.add(url);
        String host = Uri.parse(url).getHost();
        if (host != null && !timelineTracker.alreadyVisitedHost(host)) {
            try {
                // Resolves the host once, on whatever thread calls this; the lookup blocks. A
                // failed lookup is only logged and the host stays unrecorded, so the next request
                // to it tries again.
                timelineTracker.addVisitedHost(host, InetAddress.getAllByName(host), url);
            } catch (IOException e) {
                LogWrapper.w(TAG, "Unknown host " + host);
            }
        }
        if (blockedResources != null) {
            for (BlockedResourceDTO resource : blockedResources) {
                // A plain substring match: a value "tracker.js" blocks every URL containing that
                // text. Values Util.isEmpty flags are skipped.
                if (!Util.isEmpty(resource.getValue()) && url.contains(resource.getValue())) return true;
            }
        }
        return false;
    }

    public Set<String> getAllVisitedURLs() {
        return visitedURLs;
    }

    public void storeCookie(String cookieName, String protocol, String hostname, String value) {
        CookieManager.getInstance().setCookie(protocol.replace(":", "") + "://" + hostname, cookieName + "=" + value);
    }

    // Credentials, stored as JSON per task external id

    private SharedPreferences preferences() {
        return getSharedPreferences(KhenshinConstants.KH_SHARED_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Never null. A field with several values is kept joined by ":".
     */
    public Map<String, String> getStoredCredentials(String taskExternalId) {
        // A task with nothing stored, or JSON that Gson turns into null, yields a new empty map.
        String json = preferences().getString(taskExternalId, null);
        Map<String, String> values = json == null ? null : gson.<Map<String, String>>fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
        return values != null ? values : new HashMap<String, String>();
    }

    public void addCredentials(String taskExternalId, Map<String, String[]> values) {
        Map<String, String> stored = new HashMap<>();
        for (Map.Entry<String, String[]> entry : values.entrySet()) {
            // Each field's values are joined into one string: ["12","34"] is stored as "12:34".
            stored.put(entry.getKey(), TextUtils.join(":", entry.getValue()));
        }
        // apply writes asynchronously, but later reads through preferences() already see the new
        // entry.
        preferences().edit().putString(taskExternalId, gson.toJson(stored)).apply();
    }

    public void removeStoredCredentials(String taskExternalId) {
        preferences().edit().remove(taskExternalId).apply();
    }

    @Override
    public void removeAllStoredCredentials() {
        // The default bank id is read before the clear and written back after, so it survives. If
        // none was set, -1 is written, and the key then exists.
        int bankId = getDefaultBankId();
        preferences().edit().clear().putInt(KhenshinConstants.DEFAULT_BANK_ID, bankId).apply();
    }

    public boolean hasStoredCredentials() {
        Set<String> keys = preferences().getAll().keySet();
        // The default bank id key is not a credential, so it is discounted. Keys {default bank id,
        // "t1"} give 2 > 1, true; keys {default bank id} alone give 1 > 1, false.
        return keys.size() > (keys.contains(KhenshinConstants.DEFAULT_BANK_ID) ? 1 : 0);
    }

    public boolean hasStoredCredentials(String taskExternalId) {
        return preferences().contains(taskExternalId);
    }

    public int getDefaultBankId() {
        // -1 means no default bank has been chosen.
        return preferences().getInt(KhenshinConstants.DEFAULT_BANK_ID, -1);
    }

    public void setDefaultBankId(int bankId) {
        preferences().edit().putInt(KhenshinConstants.DEFAULT_BANK_ID, bankId).apply();
    }

    public boolean isSaveCredentialsAsked() {
        return saveCredentialsAsked;
    }

    public void setSaveCredentialsAsked(boolean saveCredentialsAsked) {
        this.saveCredentialsAsked = saveCredentialsAsked;
    }

    public boolean shouldReauthenticate() {
        return shouldReauthenticate;
    }

    public void setShouldReauthenticate(boolean shouldReauthenticate) {
        this.shouldReauthenticate = shouldReauthenticate;
    }

    // UI

    private void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs at once, so callers there see its effect before
        // returning; elsewhere it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else handler.post(runnable);
    }

    @Override
    public void toast(final String text) {
        runOnMain(new Runnable() {
            public void run() {
                Toast.makeText(Khenshin.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void upperToast(final String string) {
        runOnMain(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(Khenshin.this, string, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        });
    }

    @Override
    public void upperToast(int resource) {
        upperToast(getString(resource));
    }

    @Override
    public void pleaseWait() {
        showProgressDialog(getString(R.string.pleaseWait));
    }

    /**
     * Shown on the current screen; nothing is shown while that screen is finishing.
     */
    @Override
    public void showProgressDialog(final String text) {
        runOnMain(new Runnable() {
            public void run() {
                // Reads currentActivity once, so the checks and the new dialog all use the same
                // screen.
                Activity activity = currentActivity;
                if (activity == null || activity.isFinishing()) return;
                // A dialog tied to another screen is dismissed and replaced. The inner
                // hideProgressDialog runs at once because this code is already on the main thread.
                if (progressDialog == null || progressDialog.getOwnerActivity() != activity) {
                    hideProgressDialog();
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setOwnerActivity(activity);
                }
                progressDialog.setMessage(text);
                // A dialog already showing only gets its message changed, so repeated calls do not
                // stack dialogs.
                if (!progressDialog.isShowing()) progressDialog.show();
            }
        });
    }

    @Override
    public void hideProgressDialog() {
        runOnMain(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                // Cleared even when not showing, so the next showProgressDialog always builds a
                // fresh dialog.
                progressDialog = null;
            }
        });
    }

    @Override
    public void showProgressMessage(final String text) {
        runOnMain(new Runnable() {
            public void run() {
                // Form screens show the message inline instead of in a dialog.
                if (currentActivity instanceof FormActivity) ((FormActivity) currentActivity).showProgressMessage(text);
                else showProgressDialog(text);
            }
        });
    }

    public void updateProgress(int percent) {
        // Ignored unless the current screen is an AutomataFormActivity.
        if (currentActivity instanceof AutomataFormActivity) ((AutomataFormActivity) currentActivity).setProgressBarProgress(percent);
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMills) {
        // Delayed work always runs on the main thread, whichever thread schedules it.
        handler.postDelayed(runnable, delayMills);
    }

    @Override
    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    @Override
    public void openModalWebview(final String url) {
        runOnMain(new Runnable() {
            public void run() {
                // With no current screen, nothing is opened.
                if (currentActivity == null) return;
                WebView webView = new WebView(currentActivity);
                // Gives the WebView its own client, so its page loads stay inside the dialog.
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(url);
                new AlertDialog.Builder(currentActivity).setView(webView).setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    /**
     * True when the payment asks to be opened in the browser, which is then started.
     */
    @Override
    public boolean redirectToBrowser(Payment payment) {
        // A payment without a browser URL is not redirected, and the caller carries on.
        if (Util.isEmpty(payment.getBrowserUrl())) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payment.getBrowserUrl()));
        if (currentActivity != null) {
            currentActivity.startActivity(intent);
        } else {
            // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
            // context such as this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public Intent getStartTaskIntent() {
        return new Intent(this, StartPaymentActivity.class);
    }

    // Activity lifecycle: the current activity is the last one resumed

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * A new start screen begins a new flow, so the previous task is dropped.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only the start screen resets the task; other screens keep the current one.
        if (activity instanceof StartPaymentActivity) currentTask = Task.getEmpty(this, this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Updated on every resume, so going back to an earlier screen makes it current again.
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A dialog owned by the dying screen is dismissed so it does not outlive its window.
        if (progressDialog != null && progressDialog.getOwnerActivity() == activity) hideProgressDialog();
        // Cleared only when the destroyed screen is still current, so destroying an older screen
        // leaves a newer current one in place.
        if (activity == currentActivity) currentActivity = null;
    }
}
