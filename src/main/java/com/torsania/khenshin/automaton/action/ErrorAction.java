/*
 * Ends a failing automaton run. The automaton is stopped first. The task is then restarted once
 * when this action allows retry, the automaton and Khenshin both enable it, the automaton has not
 * retried and no conciliation request was sent. Otherwise it leaves for ExitActivity, routed
 * through notifyOperationCancel when sendCancel is set and a conciliation request was sent. The
 * exit intent carries the title (or a default string), message, layout, result code, payment id
 * and an exit URL that defaults to the task's cancelUrl.
 */
package com.torsania.khenshin.automaton.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.R;
import com.torsania.khenshin.WorkerType;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.activities.ExitActivity;
import com.torsania.khenshin.automaton.Parameters;

public class ErrorAction extends Action {
	/**
	 * If true the task is started again once instead of failing.
	 * @see Khenshin#isRetryEnabled()
	 */
	private boolean retry;
    private String TAG = ErrorAction.class.getSimpleName();

    public boolean isRetry() {
		return retry;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	public ErrorAction(Khenshin application, Context baseContext) {
		super(application, baseContext);
		// sendCancel is on unless setSendCancel(false) is called later.
		sendCancel = true;
	}

	private String title;
	private String message;
	private boolean sendCancel;
	/**
	 * Used for the exit screen unless setLayoutResource replaces it; resultCode defaults to 0.
	 */
	private int layoutResource = R.layout.khenshin_process_failure;
	private String exitUrl;
	private int resultCode;

	public void setSendCancel(boolean sendCancel) {
		this.sendCancel = sendCancel;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public void doAction(final Parameters params) {
		setParameters(params);

		// Stopped first so that pending tests and evaluations see a stopped automaton; the retry
		// branch turns it back on.
		khenshin.setRunningAutomaton(false);

		Runnable abortCallback = new Runnable() {
			@Override
			public void run() {
				khenshin.hideProgressDialog();

				Activity activity = khenshin.getCurrentActivity();
				Intent exitIntent = new Intent(activity, ExitActivity.class);
				if(title != null) {
					exitIntent.putExtra(KhenshinConstants.EXTRA_TITLE, title);
				} else {
					exitIntent.putExtra(KhenshinConstants.EXTRA_TITLE, getString(R.string.automatonFailureTitle));
				}
				// A configured exitUrl takes precedence over the task's cancelUrl.
				exitIntent.putExtra(KhenshinConstants.EXTRA_INTENT_URL, exitUrl != null ? exitUrl : getAutomaton().task.cancelUrl);
				exitIntent.putExtra(KhenshinConstants.EXTRA_MESSAGE, message);
				exitIntent.putExtra(KhenshinConstants.EXTRA_LAYOUT_RESOURCE, layoutResource);
				exitIntent.putExtra(KhenshinConstants.EXTRA_RESULT_CODE, resultCode);
				exitIntent.putExtra(KhenshinConstants.EXTRA_PAYMENT_ID, getAutomaton().task.paymentExternalId);
				// The exit screen's result goes to whoever started the current activity, which is
				// finished right after.
				exitIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				activity.startActivity(exitIntent);
				activity.finish();
			}
		};
		if (retry && getAutomaton().retryEnabled && khenshin.isRetryEnabled() && !getAutomaton().retried && !khenshin.isRequestForConciliationSent() /*Do not retry after the conciliation request was sent*/) {
			// Set before startTask, so a later ErrorAction on this automaton object takes the exit
			// path instead.
			getAutomaton().retried = true;
			//reset state for the new attempt
			khenshin.hideProgressDialog();
			khenshin.setRunningAutomaton(true);
			khenshin.setWaitingForInput(false);
			//Reset timeline, do not append tracks but start again.
			khenshin.getTimelineTracker().clear();
			//set persistant values if any
			getAutomaton().task.persistantValues = khenshin.getStoredCredentials(getAutomaton().task.externalId);
			getAutomaton().task.workerType = WorkerType.AUTOMATON_RETRIED;
			khenshin.startTask();
			View rootView = khenshin.getCurrentActivity().findViewById(android.R.id.content);
			// The stop action works only when the current activity is an AutomataFormActivity;
			// otherwise the click does nothing.
			Snackbar snackbar = Snackbar.make(rootView, R.string.bankTimeoutRetrying, Snackbar.LENGTH_LONG)
					.setAction(R.string.stopPayment, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//stop the payment
							Activity currentActivity = khenshin.getCurrentActivity();
							if(currentActivity instanceof AutomataFormActivity){
								((AutomataFormActivity) currentActivity).stopPayment();
							}
						}
					});
			snackbar.show();
		}else if (sendCancel && khenshin.isRequestForConciliationSent()) {
			// abortCallback is handed over here instead of run, so leaving happens through the
			// cancel notification.
			khenshin.notifyOperationCancel(abortCallback);
		} else {
			abortCallback.run();
		}

	}

	public void setLayoutResource(int layoutResource) {
		this.layoutResource = layoutResource;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setExitUrl(String exitUrl) {
		this.exitUrl = exitUrl;
	}
}
