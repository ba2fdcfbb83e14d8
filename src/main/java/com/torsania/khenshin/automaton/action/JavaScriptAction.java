/*
 * Runs a stored script in the automaton's web client as one step of a task. doAction first checks
 * two conditions: when pre-transaction notification is on and a conciliation request has already
 * been sent, it hands the continuation to notifyOperationCancel; otherwise it runs the
 * continuation at once. The continuation records a "last-action" checkpoint in the timeline
 * tracker, and doActionAfterCheckpoint runs only inside that checkpoint's callback. That method
 * gives ok and error callbacks to checkAndNotifyPreTransaction. The ok path evaluates the script
 * and, once the result arrives, starts the timeout timer and may schedule tests.
 */
package com.torsania.khenshin.automaton.action;

import android.app.Activity;
import android.content.Context;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.automaton.Parameters;

public class JavaScriptAction extends Action {
	private final static String TAG = JavaScriptAction.class.getSimpleName();
	
	/**
	 * Script text that the ok callback evaluates through getCode; it must be set with setCode
	 * before the action runs.
	 */
	private String code;
	
	public JavaScriptAction(Khenshin khenshin, Context context){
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
		
		// Both conditions must hold for the cancel notification, and continueCallBack is passed to
		// it rather than run here.
		if( getNotifyPreTransaction() && khenshin.isRequestForConciliationSent()){
			khenshin.notifyOperationCancel(continueCallBack);
		}else{
			continueCallBack.run();
		}
	}
		
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
	private void doActionAfterCheckpoint(final Parameters parameters){
		setParameters(parameters);
		khenshin.showProgressMessage(getLabel());
		
		Runnable okCallBack = new Runnable(){
			public void run() {
				// Here "this" is the anonymous Runnable, so the name given to JavaScriptResult is
				// that runnable's class name.
				getWebClient().evaluateKhipuJavascript(getCode(), false, new JavaScriptResult(this.getClass().getName()) {
					@Override
					public void onResult() {		
						// schedule tests...
						Automaton thisAutomaton = khenshin.currentTask.automaton;
						// The timer starts only after the script result arrives, and only while
						// the current task still has an automaton.
						if (thisAutomaton != null) thisAutomaton.startTimeoutTimer();
						// Tests are scheduled only when this action's automaton is still the
						// task's current one and the automaton is running. testImmediatly must
						// also be explicitly true, so a null flag counts as false.
						if(		thisAutomaton != null && 
								khenshin.isRunningAutomaton() &&
								getAutomaton().equals(thisAutomaton) &&
								getTestImmediatly() != null &&
								getTestImmediatly()){	// test by test
							LogWrapper.d(TAG, "SCHEDULLING TEST BY TEST Immediatly");
							scheduleTests();
						}						
					}
				});	
			}
		};
		
		Runnable errorCallBack = new Runnable() {
			public void run() {
				khenshin.createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError), 
						R.layout.khenshin_process_failure, Activity.RESULT_CANCELED, getAutomaton().task.cancelUrl, 
						getAutomaton(), getParameters(), false).run();
			}
		};
		// Neither callback runs here directly; checkAndNotifyPreTransaction decides which one
		// runs.
		checkAndNotifyPreTransaction(okCallBack, errorCallBack);
	}
}
