/*
 * Loads an address in the automaton's web client as one step of a task. doAction sends the
 * continuation through notifyOperationCancel when pre-transaction notification is on and a
 * conciliation request was already sent. The continuation records a "last-action" checkpoint, and
 * the checkpoint's callback calls doActionAfterCheckpoint. That method stores the parameters and
 * shows the label as progress. It then hands checkAndNotifyPreTransaction an ok path that loads
 * the URL and may start tests, and an error path that runs an error action with the task's cancel
 * URL.
 */
package com.torsania.khenshin.automaton.action;

import android.app.Activity;
import android.content.Context;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.Parameters;

public class URLAction extends Action {
	private final static String TAG = URLAction.class.getSimpleName();
	
	/**
	 * Target that the ok callback loads; it must be set with setAddress before the action runs.
	 */
	private String address;
	
	public URLAction(Khenshin khenshin,  Context context) {
		super(khenshin, context);
    }

	@Override
	public void doAction(final Parameters parameters) {
		Runnable continueCallBack = new Runnable() {
			@Override
			public void run() {
				khenshin.getTimelineTracker().addCheckpoint("last-action", new Runnable() {					
					@Override
					public void run() {
						doActionAfterCheckpoint(parameters);
					}
				});
			}
		};	
		// continueCallBack is passed to notifyOperationCancel, rather than run here, only when
		// both conditions hold.
		if( getNotifyPreTransaction() && khenshin.isRequestForConciliationSent()){
			khenshin.notifyOperationCancel(continueCallBack);
		}else{
			continueCallBack.run();
		}
	}
	
	public void setAddress(String address){
		this.address=address;
	}
		
	void doActionAfterCheckpoint(Parameters parameters){
		setParameters(parameters);
		khenshin.showProgressMessage(getLabel());
		Runnable okCallBack = new Runnable() {
			public void run() {
				// load URL
				getWebClient().loadUrl(address);		
				// schedule tests...
				Automaton thisAutomaton = khenshin.currentTask.automaton;
				// The timer and tests start as soon as loadUrl returns, without waiting for any
				// callback from the page, while the task still has an automaton.
				if (thisAutomaton != null) thisAutomaton.startTimeoutTimer();			
				// Tests are scheduled only when this action's automaton is still the current one
				// and running, and testImmediatly is explicitly true.
				if(		thisAutomaton != null && 
						khenshin.isRunningAutomaton() &&
						getAutomaton().equals(thisAutomaton) &&
						getTestImmediatly() != null &&
						getTestImmediatly()){	// test by test
					LogWrapper.d(TAG, "SCHEDULLING TEST BY TEST Immediatly");
					scheduleTests();
				}
			}
		};
		
		Runnable errorCallBack = new Runnable() {
			public void run() {
				// Builds an error action with the failure layout, RESULT_CANCELED and the task's
				// cancel URL, then runs it immediately.
				khenshin.createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError), 
						R.layout.khenshin_process_failure, Activity.RESULT_CANCELED, getAutomaton().task.cancelUrl, 
						getAutomaton(), getParameters(), false).run();
			}
		};
		checkAndNotifyPreTransaction(okCallBack, errorCallBack);
	}
}
