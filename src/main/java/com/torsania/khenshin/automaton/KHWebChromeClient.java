/*
 * Routes WebView page events back to the app. Console messages are logged at a level matched to
 * their severity and copied into the web client's console buffer. Alerts are stored as the web
 * client's last alert and confirmed at once, so no dialog appears. Load progress goes to khenshin,
 * and confirms are shown as a native dialog on the current activity.
 */
package com.torsania.khenshin.automaton;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;

import java.lang.reflect.Method;

class KHWebChromeClient extends WebChromeClient {

    private static final String TAG = KHWebChromeClient.class.getSimpleName();
    private Khenshin app;
    private WebClient webclient;


    public KHWebChromeClient(Khenshin app, WebClient webclient) {
        this.app = app;
        this.webclient = webclient;
    }

    /**
     * Returning true marks the message as handled, so WebView does not also log it.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        try {
            Method logMethod;
            // DEBUG maps to LogWrapper.i and every other level, such as LOG or TIP, to d; the
            // lookup and the null-receiver invoke require a static method taking two Strings.
            switch (cm.messageLevel()) {
                case ERROR:
                    logMethod = LogWrapper.class.getMethod("e", String.class, String.class);
                    break;
                case WARNING:
                    logMethod = LogWrapper.class.getMethod("w", String.class, String.class);
                    break;
                case DEBUG:
                    logMethod = LogWrapper.class.getMethod("i", String.class, String.class);
                    break;
                default:
                    logMethod = LogWrapper.class.getMethod("d", String.class, String.class);
                    break;
            }
            logMethod.invoke(null, TAG, "********************************************************************************");
            logMethod.invoke(null, TAG, String.format("* WEBPAGE CONSOLE: %s ( line %d ) %s", cm.sourceId(), cm.lineNumber(), cm.messageLevel().toString()));
            logMethod.invoke(null, TAG, "* " + cm.message());
            logMethod.invoke(null, TAG, "********************************************************************************");
        } catch (Exception ex) {
            // A failed lookup or invoke only logs this warning; the console buffer below is still
            // filled.
            LogWrapper.w(TAG, "Error invoking Android console");
        }

        // The buffer gets the same banner as the log, with explicit newlines added.
        webclient.appendConsole("********************************************************************************\n");
        webclient.appendConsole(String.format("* WEBPAGE CONSOLE: %s ( line %d ) %s\n", cm.sourceId(), cm.lineNumber(), cm.messageLevel().toString()));
        webclient.appendConsole(String.format("* %s \n", cm.message()));
        webclient.appendConsole("********************************************************************************\n");

        return true;
    }

    /**
     * Confirming immediately lets the page script continue without any user interaction; returning
     * true suppresses WebView's own alert dialog. Automaton.start clears this stored alert before
     * each action.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        webclient.setLastAlert(message);
        result.confirm();

        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        LogWrapper.d(TAG, "PROGRESS " + newProgress);
        // newProgress runs from 0 to 100 as the page loads.
        app.updateProgress(newProgress);
    }

    /**
     * Returning true tells WebView the confirm is handled here, so it shows no dialog of its own.
     */
    public boolean onJsConfirm(WebView view, String url, String message,
                               final JsResult result) {
        // The page's script stays blocked until one of the buttons resolves the result; dismissing
        // the dialog with back or a tap outside cancels it. The dialog needs a live current activity.
        new AlertDialog.Builder(app.getCurrentActivity()).setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                result.confirm();
                            }
                        }).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        result.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).create().show();
        return true;
    }
}
