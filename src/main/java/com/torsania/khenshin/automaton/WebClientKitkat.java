/*
 * Builds and runs the automaton's JavaScript inside the WebView through evaluateJavascript, always
 * posting the work to the UI handler. injectKhipuJavascript first clears domReady. It then
 * evaluates one script made of the raw actions resource, a fresh KhipuAutomaton object holding the
 * task and global parameters, helper functions that call back into the Java bridge object named
 * objectName, and a 50 ms poll that calls setDomReady(true) once the document is loaded.
 * evaluateKhipuJavascript retries every 400 ms until the client is set up and the DOM is ready. It
 * reinjects the script when the page's Khipu global is missing, then passes the wrapped code's
 * result string to the JavaScriptResult.
 */
package com.torsania.khenshin.automaton;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.webkit.ValueCallback;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;

import java.util.Map;

/**
 * evaluateJavascript, used throughout, exists on the platform only from KitKat on, so the class
 * declares that level.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class WebClientKitkat extends WebClient {
    private static final String TAG = WebClientKitkat.class.getSimpleName();

	WebClientKitkat(Khenshin khenshin, Activity activity) {
		super(khenshin, activity);
	}

	@Override
	public void injectKhipuJavascript() {
		// Cleared so that non-forced evaluations wait until the poll in the newly injected script
		// reports the DOM ready again.
		domReady = false;
		getUiHandler().post(new Runnable() {
		    public void run() {
		        try {
			    	LogWrapper.i(TAG, "Injecting Khipu Javascript");

					StringBuilder toExecute = new StringBuilder();
					toExecute.append(Util.convertStreamToString(getResources().openRawResource(R.raw.actions)));
					toExecute.append("\n");
					// The object is reassigned on every injection, so parameters from an earlier
					// injection do not survive.
					StringBuilder parametersCode = new StringBuilder(String.format("var KhipuAutomaton = {}; KhipuAutomaton.params = {};\n"));
					for(Map.Entry<String, String> parameter : automaton.task.parameters.entrySet()) {
						LogWrapper.d(TAG, String.format("Injecting parameter %s", parameter.getKey()));
						// Only values are escaped, for a single-quoted literal; for example
						// O'Brien becomes O\'Brien.
						parametersCode.append(String.format("KhipuAutomaton.params['%s'] = '%s';\n", parameter.getKey(), escapeJsString(parameter.getValue())));
					}
					//adding permanent parameters
					for(final Map.Entry<String, String[]> parameter : khenshin.getGlobalParameters().entrySet()) {
						// Only the first element of each global array is injected, and empty
						// arrays are skipped. Because these lines run after the task parameters, a
						// global with the same key overrides the task value.
						if (parameter.getValue().length>0) {
							LogWrapper.d(TAG, String.format("Injecting parameter %s", parameter.getKey()));
							parametersCode.append(String.format("KhipuAutomaton.params['%s'] = '%s';\n", parameter.getKey(), escapeJsString(parameter.getValue()[0])));
						}
					}
					// Fallback used by setParam, which turns integer values into strings with
					// toFixed (5 becomes "5") before storing them and sending them to the bridge.
					parametersCode.append(String.format("Number.isInteger = Number.isInteger || function(value) {\n" +
							"    return typeof value === \"number\" && \n" +
							"           isFinite(value) && \n" +
							"           Math.floor(value) === value;\n" +
							"};"));
					//adding getParam function
					parametersCode.append(String.format("KhipuAutomaton.getParam = function(paramName) { return KhipuAutomaton.params[paramName]; };\n"));
					//adding setParam function
					parametersCode.append(String.format("KhipuAutomaton.setParam = function(paramName, paramValue) {if(Number.isInteger(paramValue)){paramValue = paramValue.toFixed()}; KhipuAutomaton.params[paramName] = paramValue; %s.setParam(paramName, paramValue);};\n", objectName));
					//adding storeCookie function
					parametersCode.append(String.format("KhipuAutomaton.storeCookie = function(cookieName, protocol, hostname, value) {%s.storeCookie(cookieName, protocol, hostname, value);};\n", objectName));
					//adding parameters to code
					toExecute.append(parametersCode.toString() + "\n");
					//Waiting DOM ready for calling domReady
					toExecute.append(String.format("(function() {var DOMLoadTimer = setInterval(function () { if (/loaded|complete|interactive/i.test(document.readyState)) {%s.setDomReady(true);clearInterval(DOMLoadTimer);}},50);} )()\n", objectName));

					// The result is ignored; the only feedback from this script is the setDomReady
					// call made by the poll at its end.
					webView.evaluateJavascript(toExecute.toString(), null);
					LogWrapper.i(TAG, "Injected khipu javascript");
		        } catch (Throwable e) {
			    	// On any failure, such as reading the resource, domReady stays false, so
			    	// non-forced evaluations keep retrying.
			    	LogWrapper.e(TAG, "Could't inject Khipu Javascript", e);
		        }
		    }
		});
		
	}

	@Override
	void evaluateKhipuJavascript(final String code, final boolean force, final JavaScriptResult javaScriptResult, boolean allowStoppedAutomaton) {
		// When this fails, nothing is evaluated and the JavaScriptResult is never called.
		if (allowStoppedAutomaton || khenshin.isRunningAutomaton()) {
			// force skips only the DOM-ready wait; setup is always required. The number of retries
			// has no limit.
			if(!isSettedUp() || (!domReady && !force)) {
				LogWrapper.i(TAG, "WebClientKitkat not set yet, retrying in 400ms");
		    	getUiHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The running check repeats on each retry, so stopping the automaton ends
						// the loop.
						evaluateKhipuJavascript(code, force, javaScriptResult, allowStoppedAutomaton);
					}
				}, 400L);
			} else {
		    	getUiHandler().post(new Runnable() {
					@Override
					public void run() {
						//if the Khipu script is missing from the page, inject it again before evaluating
						webView.evaluateJavascript(getToEvalString("return typeof Khipu === 'undefined';"), new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String value) {
								// evaluateJavascript returns the value JSON-encoded, so only
								// "true" passes. If the check throws, the wrapper's 'undefined'
								// arrives as "\"undefined\"" and the code runs directly.
								if(Boolean.valueOf(value)) {
									injectKhipuJavascript();
									LogWrapper.i(TAG, "Javascript just injected, retrying in 500ms");
											getUiHandler().postDelayed(new Runnable() {
												@Override
												public void run() {
										LogWrapper.i(TAG, "Evaluating after break "+ code);
										// Runs without checking domReady or the running state
										// again; the 500 ms pause is the only wait for the
										// reinjection.
										webView.evaluateJavascript(getToEvalString(code), new ValueCallback<String>() {
											@Override
											public void onReceiveValue(String value) {
												LogWrapper.i(TAG, "Returned "+value);
												javaScriptResult.setResultValue(value);
												javaScriptResult.onResult();
											}
										});
									}
								}, 500L);
								} else {

									getUiHandler().post(new Runnable() {
										@Override
										public void run() {
											LogWrapper.i(TAG, "Evaluating  "+ code);
											webView.evaluateJavascript(getToEvalString(code), new ValueCallback<String>() {
												@Override
												public void onReceiveValue(String value) {
													LogWrapper.i(TAG, "Returned "+value);
													javaScriptResult.setResultValue(value);
													javaScriptResult.onResult();
												}
											});
										}
									});
								}
							}
						});
					}
				});
			}
		} else {
			LogWrapper.i(TAG, "Automaton not running");
		}

	}

	private String getToEvalString(String code) {
		// The function wrapper lets code use return. An exception is logged and yields the string
		// 'undefined' instead of failing the callback.
		return String.format("(function() {try {\n%s\n} catch (e) {console.warn(e); return 'undefined';}})()", code);
	}

	//escapes a value to be placed inside a single quoted javascript string
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled too.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
}
