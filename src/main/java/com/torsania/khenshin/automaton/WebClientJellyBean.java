/*
 * Runs scripts on WebViews older than KitKat, which cannot return a value from injected
 * JavaScript, so each result comes back through the setJavaScriptResult bridge, keyed by its
 * callback's hashCode. evaluateKhipuJavascript waits for setup and DOM readiness and injects the
 * Khipu scripts when the page lacks them. It then calls evaluateJavaScript, which loads json2 if
 * JSON.stringify is missing and runs the code inside a function whose return value is stringified.
 * Pending callbacks sit in a SparseArray guarded by resultsLock, because the bridge delivers
 * results off the UI thread.
 */
package com.torsania.khenshin.automaton;

import android.app.Activity;
import android.util.SparseArray;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;

import java.util.Map;

class WebClientJellyBean extends WebClient {
    private static final String TAG = WebClientJellyBean.class.getSimpleName();
    private final Object resultsLock = new Object();
    /**
     * Pending callbacks keyed by their hashCode. Each entry is removed when its result arrives, so
     * a callback fires once per evaluation.
     */
    private SparseArray<JavaScriptResult> results;

    WebClientJellyBean(Khenshin khenshin, Activity activity) {
        super(khenshin, activity);
        this.results = new SparseArray<>();

    }

    @Override
    public void injectKhipuJavascript() {
        LogWrapper.i(TAG, "Trying to inject Khipu Javascript");
        // Cleared so that non-forced evaluations wait until the newly injected DOM ticker reports
        // ready.
        this.domReady = false;

        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogWrapper.i(TAG, "Injecting Khipu Javascript");
                    // Scripts run through javascript: URLs in a fixed order: the raw actions
                    // resource, then the parameter object, then the DOM ticker.
                    webView.loadUrl(String.format("javascript:%s", Util.convertStreamToString(getResources().openRawResource(R.raw.actions))));

                    //set params
                    StringBuilder parametersCode = new StringBuilder("var KhipuAutomaton = {}; KhipuAutomaton.params = {};\n");

                    //local parameters
                    for (Map.Entry<String, String> parameter : automaton.task.parameters.entrySet()) {
                        parametersCode.append(String.format("KhipuAutomaton.params['%s'] = '%s';\n", parameter.getKey(), escapeJavascriptString(parameter.getValue())));
                    }

                    //global parameters
                    for (Map.Entry<String, String[]> parameter : khenshin.getGlobalParameters().entrySet()) {
                        // Only element 0 of each global value is used, and empty arrays are
                        // skipped.
                        if (parameter.getValue().length > 0)
                            parametersCode.append(String.format("KhipuAutomaton.params['%s'] = '%s';\n", parameter.getKey(), escapeJavascriptString(parameter.getValue()[0])));
                    }

                    // Supplies Number.isInteger where the engine lacks it; setParam below relies
                    // on it.
                    parametersCode.append("Number.isInteger = Number.isInteger || function(value) {\n" +
                            "    return typeof value === \"number\" && \n" +
                            "           isFinite(value) && \n" +
                            "           Math.floor(value) === value;\n" +
                            "};");

                    parametersCode.append("KhipuAutomaton.getParam = function(paramName) { return KhipuAutomaton.params[paramName]; };\n");
                    // Whole numbers are turned into strings with toFixed before crossing to Java,
                    // so 42 arrives as "42". The value is also kept in the page's own params.
                    parametersCode.append(String.format("KhipuAutomaton.setParam = function(paramName, paramValue) {if(Number.isInteger(paramValue)){paramValue = paramValue.toFixed()};   KhipuAutomaton.params[paramName] = paramValue; %s.setParam(paramName, paramValue);};\n", objectName));
                    parametersCode.append(String.format("KhipuAutomaton.storeCookie = function(cookieName, protocol, hostname, value) {%s.storeCookie(cookieName, protocol, hostname, value);};\n", objectName));

                    webView.loadUrl(String.format("javascript:%s", parametersCode.toString()));

                    //inject domTicker
                    LogWrapper.i(TAG, "Injecting DOMTicker");
                    // Polls document.readyState every 50 ms. Once it is loaded, complete or
                    // interactive, the ticker calls setDomReady(true) and stops polling.
                    webView.loadUrl(String.format("javascript:(function() {var DOMLoadTimer = setInterval(function () { if (/loaded|complete|interactive/i.test(document.readyState)) {%s.setDomReady(true);clearInterval(DOMLoadTimer);}},50);} )()", objectName));
                    LogWrapper.i(TAG, "Injected DOMTicker");
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "Could't inject Khipu Javascript", e);
                }
            }
        });
    }

    @Override
    public void removeCookies() {
        super.removeCookies();
        //sync the cookie changes
        CookieSyncManager.getInstance().sync();
    }


    /**
     * Warning: this is asynchronous(!!), you must call methods that uses the evaluated result inside the onResult method!
     *
     * @param result
     */
    @Override
    void evaluateKhipuJavascript(final String code, final boolean force, final JavaScriptResult result, boolean allowStoppedAutomaton) {
        // allowStoppedAutomaton lets alert and HTML reads run after the automaton has stopped.
        if (!allowStoppedAutomaton && !khenshin.isRunningAutomaton()) {
            LogWrapper.i(TAG, "Automaton not running");
            return;
        }

        // Re-posts every 300 ms until setup is done and, unless force is set, until domReady is
        // true.
        if ((!isSettedUp()) || (!domReady && !force)) {
            LogWrapper.i(TAG, "WebClientJellyBean not set yet, retrying in 300ms");

            //keep retrying
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    evaluateKhipuJavascript(code, force, result, allowStoppedAutomaton);
                }
            }, 300);

            return;
        }

        //check for Khipu
        String checkKhipuJavascriptCode = "return typeof Khipu === 'undefined'";
        evaluateJavaScript(checkKhipuJavascriptCode, new JavaScriptResult(getClass().getName()) {
            @Override
            public void onResult() {
                if (getBooleanResult()) {
                    injectKhipuJavascript();
                    LogWrapper.i(TAG, "Javascript just injected, retrying in 500ms"); //break to inject
                    getUiHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogWrapper.i(TAG, "Evaluating after the break");
                            evaluateJavaScript(code, result);
                        }
                    }, 500);
                    return;
                }
                LogWrapper.i(TAG, "Evaluating  with no break " + code);
                evaluateJavaScript(code, result);
            }
        });
    }

    /**
     * Makes two round trips. The first reports whether JSON.stringify exists, and the second runs
     * the code and sends back its stringified result.
     */
    private void evaluateJavaScript(final String code, final JavaScriptResult result) {

        //set js result
        synchronized (resultsLock) {
            // Registered before any script loads, so setJavaScriptResult can find the callback by
            // its hashCode.
            results.put(result.hashCode(), result);
        }

        //this must be called in the ui thread
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                JavaScriptResult stringifyResult = new JavaScriptResult(getClass().getName()) {
                    @Override
                    public void onResult() {
                        // onResult runs on the bridge thread, so loading the next script is posted
                        // back to the UI handler.
                        getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!getBooleanResult()) {
                                    LogWrapper.i(TAG, "JSON.stringify not found! Injecting json2.js");
                                    try {
                                        webView.loadUrl(String.format("javascript:%s", Util.convertStreamToString(getResources().openRawResource(R.raw.json2))));
                                    } catch (Throwable e) {
                                        LogWrapper.e(TAG, "Can't load custom JSON", e);
                                    }
                                }


                                LogWrapper.i(TAG, "Evaluating " + code);
                                // Wraps code in a function so that its return value becomes the
                                // result. A thrown error is sent to console.warn and yields
                                // undefined, which JSON.stringify drops: return 1 sends
                                // {"result":1}, while a throw sends {}.
                                String khenshinCode = String.format("javascript:%s.setJavaScriptResult(%d, JSON.stringify({'result': (function() {try {\n%s\n} catch (e) {console.warn(e); return undefined;}})()}))", objectName, result.hashCode(), code);
                                webView.loadUrl(khenshinCode);
                            }
                        });
                    }
                };

                synchronized (resultsLock) {
                    results.put(stringifyResult.hashCode(), stringifyResult);
                }

                //get JSON
                String stringifyJsCode = String.format("javascript:%s.setJavaScriptResult(%d, '{result: ' + (typeof JSON !== 'undefined' && typeof JSON.stringify === 'function') + '}')", objectName, stringifyResult.hashCode());
                webView.loadUrl(stringifyJsCode);
            }
        });
    }


    /**
     * This method is called by JS to pass the result of evaluateKhipuJavascript to its callee
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setJavaScriptResult(final int resultIdentifier, final String resultCode) {
        //get the stored JavaScriptResult
        JavaScriptResult result;
        // Lookup and removal happen together under the lock, so each result reaches its callback
        // only once.
        synchronized (resultsLock) {
            result = results.get(resultIdentifier);

            //remove it from the SparseArray
            results.delete(resultIdentifier);
        }

        // setResult and onResult run outside the lock on the bridge thread; the callbacks in this
        // class post any WebView work to the UI handler.
        result.setResult(resultCode);
        result.onResult();
    }

}
