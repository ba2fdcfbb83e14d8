/*
 * Shows a form screen for the automaton and feeds the submitted values back into page JavaScript.
 * doAction may first go through notifyOperationCancel, then adds a "last-action" timeline
 * checkpoint. The checkpoint callback runs doActionAfterCheckpoint, which marks the app as waiting
 * for input, prefills remembered fields, drops stored credentials after an error or warning, and
 * opens AutomataFormActivity under this action's name. sendFormData then fills placeholders in
 * useFormValuesCode with the user's values, stores those values as global parameters, evaluates
 * the code, and may schedule this action's tests.
 */
package com.torsania.khenshin.automaton.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.automaton.Parameters;
import com.torsania.khenshin.automaton.dto.FormDTO;
import com.torsania.khenshin.automaton.dto.FormFieldDTO;

import java.util.Iterator;
import java.util.Map;

public class FormAction extends Action {
	private final static String TAG = FormAction.class.getSimpleName();
	private FormDTO form;
	private String useFormValuesCode;
	private boolean rememberValues;

	public FormAction(Khenshin application, Context baseContext) {
		super(application, baseContext);
	}

	@Override
	public void doAction(final Parameters params) {
		Runnable continueCallBack = new Runnable() {
			@Override
			public void run() {
				khenshin.getTimelineTracker().addCheckpoint("last-action", new Runnable() {
					@Override
					public void run() {
						doActionAfterCheckpoint(params);
					}
				});
			}
		};


		// Only when a conciliation request was already sent does the continuation run through
		// notifyOperationCancel; otherwise it runs at once.
		if (getNotifyPreTransaction() && khenshin.isRequestForConciliationSent()) {
			khenshin.notifyOperationCancel(continueCallBack);
		} else {
			continueCallBack.run();
		}
	}

	public FormDTO getForm() {
		return form;
	}


	public void setForm(FormDTO form) {
		this.form = form;
	}


	public void setUseFormValuesCode(String useFormValuesCode) {
		this.useFormValuesCode = useFormValuesCode;
	}

	public boolean isRememberValues() {
		return rememberValues;
	}

	public void setRememberValues(boolean rememberValues) {
		this.rememberValues = rememberValues;
	}

	private void doActionAfterCheckpoint(final Parameters params) {
		setParameters(params);

		// Set before the form opens; sendFormData clears it when values arrive.
		khenshin.setWaitingForInput(true);

		//fill persistant value into formFields if available
		if (rememberValues && khenshin.getStoreCredentials() && !params.hasError() && !params.hasWarning() && form.getFields().size() > 0) {
			for (FormFieldDTO field: form.getFields()) {
				LogWrapper.d(TAG, "FORM VALUE: " + field.getId() + " REMEBER: " + field.isRemember());
				if (field.isRemember()) {
					LogWrapper.d(TAG, "FORM VALUE: " + field.getId());
					// Stored task values win over global parameters; for a global, only the first
					// array element is used.
					if (getAutomaton().task.persistantValues.get(field.getId()) != null) {
						LogWrapper.d(TAG, "FORM VALUE FROM PERSISTANT VALUES: " + field.getId());
						field.setSavedValue(getAutomaton().task.persistantValues.get(field.getId()));
					} else if (khenshin.getGlobalParameters().containsKey(field.getId()) && khenshin.getGlobalParameters().get(field.getId()).length > 0) {
						LogWrapper.d(TAG, "FORM VALUE FROM GLOBAL PARAMETERS: " + field.getId());
						field.setSavedValue(khenshin.getGlobalParameters().get(field.getId())[0]);
					}
				}
			}
		}

		//remove credentials if form returns in warning or error
		if (rememberValues && khenshin.getStoreCredentials() && (params.hasError() || params.hasWarning())) {
			// An error or warning suggests the remembered values were wrong, so they are removed
			// for this task's externalId.
			khenshin.removeStoredCredentials(getAutomaton().task.externalId);
		}

		khenshin.hideProgressDialog();

		//if WebView present destroy befor creating a new activity
		Activity activity = khenshin.getCurrentActivity();
		// The old WebView is removed before the new form activity replaces the current one.
		if (activity instanceof AutomataFormActivity) {
			((AutomataFormActivity)activity).removeWebView();
		}

		Intent formIntent = new Intent(activity, AutomataFormActivity.class);
		formIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		formIntent.putExtra(KhenshinConstants.EXTRA_ACTION_NAME, getName());
		formIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		activity.startActivity(formIntent);
		activity.finish();
	}

	public void sendFormData(Map<String, String[]> formValues) {
		LogWrapper.d(TAG, "SENDING DATA: "+ formValues);
		//pause automaton and show waiting indication while evaluating
		khenshin.setWaitingForInput(false);
		khenshin.showProgressMessage(getLabel());
		// A single value replaces ":key:"; an array replaces ":key-0:", ":key-1:" and so on. For
		// example {"opt":["a","b"]} fills ":opt-0:" with a and ":opt-1:" with b. Empty arrays
		// replace nothing and are not stored, and unmatched placeholders stay as they are.
		String actionCode = useFormValuesCode;
		//replace values in code
		for (Iterator<String> iterator = formValues.keySet().iterator(); iterator.hasNext(); ) {
			String key = iterator.next();
			String[] value = formValues.get(key);
			if (value.length == 1) {
				actionCode = actionCode.replace(String.format(":%s:", key), escapeJsString(value[0]));
			} else if (value.length > 1) {
				for (int i=0;i<value.length;i++) {
					actionCode = actionCode.replace(String.format(":%s-%d:", key, i), escapeJsString(value[i]));
				}
			}

			//store values as global parameters
			if (value.length>0)khenshin.getGlobalParameters().put(key, value);
		}

		// force is false, so evaluation waits for the page's DOM to be ready.
		getWebClient().evaluateKhipuJavascript(actionCode, false, new JavaScriptResult(getClass().getName()) {
			@Override
			public void onResult() {
				// The current automaton is read when the result arrives. Tests are scheduled only
				// if it is still this action's automaton and still running.
				Automaton myAutomaton = khenshin.currentTask.automaton;
				// The timeout timer restarts on every form result that still has an automaton, before
				// the running check below.
				if (myAutomaton != null) myAutomaton.startTimeoutTimer();
				//prevent execution after automaton ended as stopped
				if (myAutomaton!=null && khenshin.isRunningAutomaton() && getAutomaton().equals(myAutomaton) && getTestImmediatly() != null && getTestImmediatly()) {
					LogWrapper.d(TAG, "SCHEDULLING TEST BY TEST Immediatly");
					scheduleTests();
				}
			}
		});
	}

	//escapes a value to be placed inside a quoted javascript string
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		// Besides quotes and line breaks, this also escapes backticks, dollar signs and the U+2028
		// and U+2029 separators. A value then fits in a single-quoted, double-quoted or template
		// literal; for example `${x}` becomes \`\${x}\`.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("`", "\\`")
				.replace("$", "\\$").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}
}
