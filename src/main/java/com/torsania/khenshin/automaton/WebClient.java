/*
 * Wraps an off-screen WebView that the user cannot touch and that an Automaton drives. The
 * constructor configures the view and exposes this object to page JavaScript under a random name.
 * It then loads an empty page, and the first time that page finishes, settedUp becomes true and
 * the main WebViewClient takes over. Until then, loadUrl and setLastAlert re-post themselves every
 * 300 ms on a lazily created Handler. After each top-frame page load, the main client asks the
 * current action to schedule its tests. Subclasses evaluate and inject the scripts, and page
 * scripts report back through the @JavascriptInterface methods, which fill in domReady, global
 * parameters and stored cookies.
 */
package com.torsania.khenshin.automaton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinContextWrapper;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.KhenshinActivity;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * Subclasses supply evaluateKhipuJavascript and injectKhipuJavascript. setAutomaton has to run
 * before the main client handles a page load or a cancelled certificate dialog, because both read
 * the automaton field.
 */
@SuppressWarnings("deprecation")
public abstract class WebClient extends KhenshinContextWrapper {
    private static final String TAG = WebClient.class.getSimpleName();
    /**
     * Per-instance JavaScript name for this object, which injected scripts use to call back. It is
     * "web_client_" plus a random UUID with its dashes turned into underscores, so the result is a
     * valid identifier.
     */
    String objectName;
    WebView webView;
    /**
     * Becomes true only once the empty setup page has finished loading. loadUrl, setLastAlert and
     * the subclass evaluation all wait on it.
     */
    boolean settedUp = false; //setted yet?
    /**
     * Collects whatever is passed to appendConsole. getConsoleLog returns the whole buffer, and
     * nothing in this class ever clears it.
     */
    StringBuffer consoleMessages; //local console.log
    /**
     * Written by page script through setDomReady. Subclasses reset it before injecting and make
     * non-forced evaluations wait until it is true.
     */
    boolean domReady = false;
    /**
     * Created on the first getUiHandler call.
     */
    Handler uiHandler;
    Automaton automaton;
    /**
     * Applied to setJavaScriptCanOpenWindowsAutomatically on every loadUrl, which overrides the
     * true set in the constructor.
     */
    boolean followPopus;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    WebClient(Khenshin khenshin, Activity activity) {
        super(khenshin, activity);

        consoleMessages = new StringBuffer();

        // The view is never handed to the user; the listener below swallows every touch event.
        webView = new WebView(activity);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //consume all touches, the user does not interact with this webview
                return true;
            }
        });

        webView.setWebChromeClient(new KHWebChromeClient(khenshin, this));
        WebSettings settings = webView.getSettings();
        // Injected scripts and the JavaScript bridge callbacks only work with JavaScript enabled.
        settings.setJavaScriptEnabled(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false); //hide zoom
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setGeolocationEnabled(false); //disable location capture
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(false); //disable form caching
        settings.setJavaScriptCanOpenWindowsAutomatically(true); //js popups

        // The mixed content setting only exists from Lollipop on; older versions keep the platform
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        //fixed 4000x2000px size
        webView.setLayoutParams(new ViewGroup.LayoutParams(4000, 2000));
        // Keeps the width at 4000 px even if a parent tries to measure the view smaller.
        webView.setMinimumWidth(4000);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // For example, the result looks like web_client_ followed by 32 hex digits and four
        // underscores.
        objectName = "web_client_" + UUID.randomUUID().toString().replace("-", "_");

        // Makes this object's @JavascriptInterface methods callable from page scripts under
        // objectName, including setJavaScriptResult when a subclass declares it.
        webView.addJavascriptInterface(this, objectName);

        // This client only serves the empty setup page and replaces itself once that page
        // finishes.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogWrapper.i(TAG, "WebClientKitkat is set!");
                // Setting this flag ends the 300 ms retry loops in loadUrl, setLastAlert and the
                // subclass evaluation.
                settedUp = true;
                //replace this setup client with the standard webview client
                webView.setWebViewClient(webViewClient);
            }
        });

        //the first finished page load marks the client as set up
        webView.loadData("", "text/html", null);
    }

    /**
     * The main client, installed after setup. It asks the user about certificate errors, schedules
     * tests after top-frame loads and blocks the URLs that khenshin rejects.
     */
    WebViewClient webViewClient = new WebViewClient() {

        /**
         * Handle SSL errors.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            //stop timeout timer while the user decides
            final boolean wasRunningTimer = khenshin.timerRunning;
            // Pauses the automaton's timeout while the dialog waits for a choice. The proceed
            // button restarts it; the cancel button ends the run instead.
            if (wasRunningTimer) khenshin.currentTask.automaton.stopTimeoutTimer();

            AlertDialog.Builder builder = new AlertDialog.Builder(khenshin.getCurrentActivity());
            builder.setMessage(getString(R.string.invalidSSLCertificate, error.getUrl()));
            builder.setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //restart timeout timer if it was running
                    if (wasRunningTimer) khenshin.currentTask.automaton.startTimeoutTimer();
                    // The timer restarts before the load resumes, so the rest of the page load is
                    // timed again.
                    handler.proceed();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling aborts the whole run. It stops the automaton, clears the running
                    // flag, and returns to the host app with the task's cancelUrl and
                    // RESULT_CANCELED.
                    handler.cancel();
                    khenshin.currentTask.automaton.stop();
                    khenshin.setRunningAutomaton(false);
                    ((KhenshinActivity) khenshin.getCurrentActivity()).goToHostApp(automaton.task.cancelUrl, Activity.RESULT_CANCELED);
                }
            });
            builder.setIcon(R.drawable.ic_transfer_warning);

            //make the builder object
            final AlertDialog dialog = builder.create();

            //show dialog
            dialog.show();
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // An about:blank load is treated as the stopped state: it is only logged, and no tests
            // are scheduled.
            if (url.equals("about:blank")) {
                LogWrapper.i(TAG, "Finished loading " + url + " and automaton is stopped.");
            } else {
                // Only the form activity is told about the new url; any other current activity is
                // left alone.
                if (khenshin.getCurrentActivity() instanceof AutomataFormActivity) {
                    ((AutomataFormActivity) khenshin.getCurrentActivity()).urlUpdated(url);
                }

                //only schedule tests if we are in the main frame
                String code = "return top === self;";
                // Forced, so it runs before the DOM ticker has reported ready. The script returns
                // true only when it runs in the top window, not inside a frame.
                evaluateKhipuJavascript(code, true, new JavaScriptResult(getClass().getName()) {
                    @Override
                    public void onResult() {
                        if (getBooleanResult()) {
                            LogWrapper.d(TAG, "Finished loading " + url + " for " + automaton.currentAction.toString());

                            // While khenshin waits for user input, the load is only logged and the
                            // current action's tests are not scheduled.
                            if (!khenshin.isWaitingForInput()) {
                                LogWrapper.d(TAG, "SCHEDULLING TEST BY PAGE LOADED");
                                automaton.currentAction.scheduleTests();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            // Blocked requests get an empty text/plain response in place of the network one. Every
            // other request falls through to the default loading.
            if (khenshin.shouldBlockUrl(url)) {
                LogWrapper.d(TAG, "Blocking " + url);
                return getEmptyWebResourceResponse();
            }

            LogWrapper.d(TAG, "Allowing " + url);

            return super.shouldInterceptRequest(view, url);
        }

        private WebResourceResponse getEmptyWebResourceResponse() {
            // The stream has zero bytes, so the page receives an empty resource for the blocked
            // url.
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
    };

    /**
     * Replaces the current automaton. A null userAgent keeps the agent the WebView already has.
     */
    public void setAutomaton(Automaton automaton) {
        LogWrapper.d(TAG, "SET AUTOMATON: " + automaton.type + " " + automaton.task.name);
        this.automaton = automaton;
        if (automaton.userAgent != null) {
            webView.getSettings().setUserAgentString(automaton.userAgent);
        }
    }

    /**
     * Does nothing while no automaton is running. Before setup it re-posts itself every 300 ms,
     * and each retry checks the running flag again, so stopping the automaton ends the loop.
     */
    public void loadUrl(final String address) {
        if (!khenshin.isRunningAutomaton()) {
            LogWrapper.i(TAG, "Automaton not running");
            return;
        }
        LogWrapper.d(TAG, "LOADURL: " + address);
        if (!isSettedUp()) {
            LogWrapper.i(TAG, "WebClientKitkat not set yet, retrying in 300ms");
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUrl(address);
                }
            }, 300);
            return;
        }
        // Popup permission is set before each load, from the last value given to setFollowPopups.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(followPopus);
        webView.loadUrl(address);
    }

    /**
     * Passes allowStoppedAutomaton as false, so the JellyBean implementation skips the evaluation
     * when no automaton is running.
     */
    public void evaluateKhipuJavascript(final String code, final boolean force, final JavaScriptResult result) {
        evaluateKhipuJavascript(code, force, result, false);
    }

    /**
     * In the JellyBean implementation, code is a function body that returns its value, and the
     * result arrives asynchronously through result. force skips the wait for domReady, and
     * allowStoppedAutomaton lets the call run after the automaton has stopped.
     */
    abstract void evaluateKhipuJavascript(final String code, final boolean force, final JavaScriptResult result, boolean allowStoppedAutomaton);

    /**
     * Escapes a value so it can be placed inside a single quoted javascript string
     */
    static String escapeJavascriptString(String value) {
        // Null passes through unchanged. Backslashes are doubled first so the ones added later for
        // quotes and line breaks are not doubled again; for example a'b\ becomes a\'b\\. Double
        // quotes are left as they are, so the result only fits single-quoted strings.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void getAlertMessage(JavaScriptResult alert) {
        LogWrapper.d(TAG, "getAlertMessage");

        // Allowed after the automaton stops, but not forced, so in the JellyBean implementation it
        // waits for domReady.
        String code = "return Khipu.getAlertMessage()";
        evaluateKhipuJavascript(code, false, alert, true);
    }

    public void getHtml(JavaScriptResult jsResult) {
        LogWrapper.d(TAG, "getHtml");

        String code = "return Khipu.getHtml();";
        // Like getAlertMessage, this read also works after the automaton has stopped.
        evaluateKhipuJavascript(code, false, jsResult, true);
    }

    public String getConsoleLog() {
        LogWrapper.d(TAG, "getConsoleLog");

        return consoleMessages.toString();
    }

    public boolean isDomReady() {
        LogWrapper.d(TAG, "isDomReady");
        return domReady;
    }


    public String getUrl() {
        return webView.getUrl();
    }

    /**
     * Injects all necessary javascript
     */
    abstract void injectKhipuJavascript();

    /**
     * Appends parameter as a consolle message
     *
     * @param toAppend
     * @return StringBuffer consolleMessages
     */
    public Appendable appendConsole(String toAppend) {
        // Returns the same buffer, so appended text can be chained.
        return consoleMessages.append(toAppend);
    }

    /**
     * Returns true if the WebClientKitkat is set up an usable, false otherwise
     *
     * @return true if the Webclient is set up, false otherwise
     */
    public boolean isSettedUp() {
        return settedUp;
    }

    /**
     * Helper method for single access to the Handler, created lazily
     *
     * @return the handler instance
     */
    public Handler getUiHandler() {
        // Handler() binds to the looper of whichever thread calls first, so the first call needs
        // to come from the UI thread for the retries and posted work to run there.
        if (uiHandler == null) uiHandler = new Handler();
        return uiHandler;
    }

    /**
     * Clears the Khipu javascript variable for last alert
     */
    public void clearLastAlert() {
        setLastAlert("");
    }

    /**
     * Uses the same gating as loadUrl: it does nothing when no automaton is running and retries
     * every 300 ms before setup.
     */
    public void setLastAlert(final String message) {
        LogWrapper.i(TAG, "Setting last alert to: " + message);

        if (!khenshin.isRunningAutomaton()) {
            LogWrapper.i(TAG, "Automaton not running");
            return;
        }

        if (!isSettedUp()) {
            LogWrapper.i(TAG, "WebClient not set yet, retrying lastAlert in 300ms");
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLastAlert(message);
                }
            }, 300);
            return;
        }
        LogWrapper.i(TAG, "Setting Khipu.lastAlert");
        //escape characters
        String escapedMessage = escapeJavascriptString(message);
        // The message appears twice, both times escaped: once in the console text next to
        // lastMeaninfulAction and once as the only element of Khipu.lastAlert. For example, It's
        // gives Khipu.lastAlert = ['It\'s'].
        String code = String.format("console.log('lastAlert: %s en %s'); Khipu.lastAlert = ['%s'];", escapedMessage, khenshin.getCurrentTask().lastMeaninfulAction, escapedMessage);
        // Forced, so it does not wait for domReady. The returned value is ignored.
        evaluateKhipuJavascript(code, true, new JavaScriptResult(getClass().getName()) {
            @Override
            public void onResult() {
                //do nothing
            }
        });
    }

    public SslCertificate getCertificate() {
        return webView.getCertificate();
    }

    public WebView getWebView() {
        return webView;
    }

    public void setFollowPopups(boolean followPopups) {
        this.followPopus = followPopups;
    }

    /**
     * Expires every cookie of every visited url, for each domain suffix and path prefix
     */
    public void removeCookies() {
        // Expires cookies by writing each one again with an empty value and an epoch expiry, under
        // every host suffix and path prefix. Then it asks the CookieManager to drop expired
        // cookies.
        CookieManager cookieManager = CookieManager.getInstance();

        // Every url khenshin recorded as visited is processed.
        Set<String> urls = khenshin.getAllVisitedURLs();

        for (String url : urls) {
            //get all supposed cookies on route
            String cookies = cookieManager.getCookie(url);

            LogWrapper.d(TAG, "URL: " + url + ", beforeRemove: [" + cookieManager.getCookie(url) + "]");


            //nothing to remove if no cookies here
            if (cookies != null && !cookies.isEmpty()) {
                try {
                    //cookie stuff
                    URL parsedUrl = new URL(url);
                    // For example, path /x/y splits into "", "x" and "y".
                    String[] cookiePath = parsedUrl.getPath().split("/"); //array od cookie paths

                    //check all possible cookies for this url
                    String[] cookieArray = cookies.split(";"); //cookies for this url separated by ;
                    for (String cookieValue : cookieArray) {

                        LogWrapper.d(TAG, "URL: " + parsedUrl + ", CV: [" + cookieValue + "]");


                        // Only the name before the first = is used; the value is ignored.
                        String[] nameAndValue = cookieValue.split("="); //name/value pair
                        String cookieName = nameAndValue[0]; //this cookie name
                        String[] cookieDomain = parsedUrl.getHost().split("\\."); //array of possible cookie domains
                        // Writing an empty value with an expiry in the past makes the cookie
                        // expired once it is set.
                        String cookieBase = cookieName + "=; expires=Thu, 01-Jan-1970 00:00:01 GMT";

                        //test all combinations
                        for (int i = 0; i < cookieDomain.length - 1; i++) {
                            String baseUrl = TextUtils.join(".", Arrays.copyOfRange(cookieDomain, i, cookieDomain.length)) + "/";
                            LogWrapper.d(TAG, "REMOVING: BASEURL " + baseUrl + ", COOKIEBASE " + cookieBase);

                            cookieManager.setCookie(baseUrl, cookieBase); //host.com
                            // The dotted form is written as well, so domain cookies are covered.
                            cookieManager.setCookie("." + baseUrl, cookieBase); //.host.com

                            //test all path domains
                            for (int ii = cookiePath.length - 1; ii > -1; ii--) {
                                baseUrl = TextUtils.join(".", Arrays.copyOfRange(cookieDomain, i, cookieDomain.length)) + TextUtils.join("/", Arrays.copyOfRange(cookiePath, 0, ii));
                                LogWrapper.d(TAG, "REMOVING: BASEURL " + baseUrl + ", COOKIEBASE " + cookieBase);
                                cookieManager.setCookie(baseUrl, cookieBase); //host.com
                                cookieManager.setCookie("." + baseUrl, cookieBase); //.host.com
                            }
                        }

                        LogWrapper.d(TAG, "URL: " + url + ", afterRemove: [" + cookieManager.getCookie(url) + "]");
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // Runs once per visited url, after that url's cookies have been rewritten.
            cookieManager.removeExpiredCookie();
        }

    }

    /**
     * Draws WebView's content to View and returns it Base64 representation
     *
     * @see Util#getScreenshot(View view)
     *
     * @return base64 string containing the actual screenshot of webView
     */
    public String getScreenshotAsBase64() {
        return Util.getScreenshot(webView);
    }


    /**
     * Called by the injected DOM ticker on the WebView's JavaScript bridge thread, not on the UI
     * thread.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setDomReady(boolean domReady) {
        LogWrapper.d(TAG, "DOM is ready " + domReady);
        this.domReady = domReady;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setParam(final String paramName, final String paramValue) {
        LogWrapper.d(TAG, "SETPARAM " + paramName);

        // The value is stored as a one-element array, which matches the JellyBean injector reading
        // element 0. An existing entry with the same name is replaced.
        khenshin.getGlobalParameters().put(paramName, new String[]{paramValue});
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void storeCookie(final String cookieName, final String protocol, final String hostname, final String value) {
        LogWrapper.d(TAG, "STORECOOKIE " + cookieName);

        // All four values are forwarded to khenshin exactly as the page script sent them.
        khenshin.storeCookie(cookieName, protocol, hostname, value);
    }
}
