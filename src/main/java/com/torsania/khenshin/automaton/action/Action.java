package com.torsania.khenshin.automaton.action;

import android.content.Context;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinContextWrapper;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.automaton.Parameters;
import com.torsania.khenshin.automaton.Test;
import com.torsania.khenshin.automaton.WebClient;

import java.util.List;
import java.util.ListIterator;

/**
 * Base class for automaton steps. After the step runs, its tests are evaluated in the page in list
 * order. The first test that returns true moves the automaton to that test's next action; if all
 * fail, the round is scheduled again.
 */
public abstract class Action extends KhenshinContextWrapper {
	private final static String TAG = Action.class.getSimpleName();
	private List<Test> tests;
	private Boolean testImmediatly;
	private Boolean notifyPreTransaction;
	private Automaton automaton;
	private String name;
	private WebClient webClient;
	private Parameters parameters;
	private String label;
	private boolean runningTests = false;
	/**
	 * Pointer to the test running.
	 */
	private ListIterator<Test> testIterator;
	/**
	 * The lock is static, so it is shared by every Action instance.
	 */
	private static Object testIteratorLock = new Object();

	public Action(Khenshin application, Context baseContext) {
		super(application, baseContext);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * List of tests to be run for this action
	 * @return
	 */
	public List<Test> getTests() {
		return tests;
	}


	public void setTests(List<Test> tests) {
		this.tests = tests;
	}

	public Boolean getTestImmediatly() {
		return testImmediatly;
	}


	public void setTestImmediatly(Boolean testImmediatly) {
		this.testImmediatly = testImmediatly;
	}


	public Boolean getNotifyPreTransaction() {
		return notifyPreTransaction;
	}


	public void setNotifyPreTransaction(Boolean notifyPreTransaction) {
		this.notifyPreTransaction = notifyPreTransaction;
	}

	public WebClient getWebClient() {
		return webClient;
	}


	public void setWebClient(WebClient webClient) {
		this.webClient = webClient;
	}


	public Parameters getParameters() {
		return parameters;
	}


	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}

	private void setTestIterator(ListIterator<Test> testIterator) {
		synchronized(testIteratorLock) {
			this.testIterator = testIterator;
		}
	}

	private ListIterator<Test> getTestIterator() {
		synchronized(testIteratorLock) {
			return testIterator;
		}
	}

	/**
	 * Next test, or null if there is no testIterator
	 * @return
     */
	private Test getNextTest() {
		synchronized(testIteratorLock) {
			if(testIterator != null) {
				return testIterator.next();
			} else {
				return null;
			}
		}
	}
	/**
	 * Whether there are more tests, false if there is no testIterator
	 * @return
     */
	private boolean hasMoreTests() {
		synchronized(testIteratorLock) {
			if(testIterator != null) {
				return testIterator.hasNext();
			} else {
				return false;
			}
		}
	}


	/**
	 * Runs this action with the given parameters.
	 */
	public abstract void doAction(final Parameters params);

	private void doTests() {
		runningTests = true;
		// getTests() must not be null. With an empty list no iterator is set, and runningTests
		// stays true until clearTests runs.
		if (getTests().size() > 0) {
			setTestIterator(getTests().listIterator());
			doNextTest();
		}
	}

	/**
	 * Do the next test.
	 * If there is none more, or should not continue by diferent causes clear testing.
	 *
	 */
	private void doNextTest() {
		LogWrapper.d(TAG,"DO TEST action = "+getName());
		if (!khenshin.isRunningAutomaton()) {
			clearTests("no running automaton");
			return;
		}
		// Tests only run while this instance is the automaton's current action.
		if (!this.equals(automaton.currentAction)) {
			clearTests("different action");
			return;
		}
		// A null iterator means scheduleTests reset this round. Return without clearing so its
		// pending reschedule still runs.
		if (getTestIterator() == null) return;

		//MUST be called after checking iterator, since iterator is cleared when other actions are scheduled.
		final Test test = getNextTest();
		if (test == null) {
			//end case, no more tests to do.
			clearTests("no next text");
			return;
		}

		getWebClient().evaluateKhipuJavascript(test.getCode(), false, new JavaScriptResult(getName()) {
			@Override
			public void onResult() {
				//Check for different Action running after JS test execution.
				if (!khenshin.isRunningAutomaton()) {
					clearTests("no running automaton after result");
					return;
				}
				if(getTestIterator() == null) {
					//iterator was cleared meanwhile, ignore this result.
					return;
				}
				// This compares by name, through the owner name given to JavaScriptResult, whereas
				// the check before evaluation compares by identity.
				if (!khenshin.currentTask.automaton.currentAction.getName().equals(this.getOwnerName())) {
					clearTests("diferent action after result");
					return;
				}

				Boolean booleanResult = this.getBooleanResult();
				LogWrapper.i(TAG, "Test " + test.getUUID() + (booleanResult ? " succeeded" : " failed") + " for: " + Action.this.toString());
				if (booleanResult) {
					//Go to next action
					clearTests("test succeded");
					// A delayed test gets a "-delayed" suffix, e.g. next action "login" is traced
					// as "login-delayed".
					automaton.saveTrace(test.getNextAction() + (test.getDelayed() ? "-delayed" : ""), test.getUUID());
					automaton.changeAction(test.getNextAction(), test.getParams());
				} else if (hasMoreTests()) { //code fail, do next test
					doNextTest();
				} else if (getTestIterator() != null){ //after done tests(all failed) schedules all tests again
					// Every test failed, so the whole round restarts through scheduleTests about
					// 300 ms later.
					scheduleTests();
				} else {
					runningTests = false;
				}
			}
		});
	}

	/**
	 * Only the flag and pending runnables are cleared. The iterator is kept, so a JavaScript
	 * result already in flight is still handled.
	 */
	public void clearTests(String reason) {
		LogWrapper.d(TAG,"Clearing tests reason: " + reason);
		runningTests = false;
		khenshin.removeCallbacks(doTestsRunnable);
		khenshin.removeCallbacks(forceScheduleTestsRunnable);
	}

	public void scheduleTests() {
		// Until the timer runs, this retries every 300 ms instead of scheduling.
		if (!khenshin.timerRunning) {
			khenshin.postDelayed(forceScheduleTestsRunnable, 300L);
			LogWrapper.d(TAG, "timer not running yet, delaying test schedulling");
			return;
		}

		khenshin.removeCallbacks(doTestsRunnable);
		khenshin.removeCallbacks(forceScheduleTestsRunnable);

		LogWrapper.d(TAG,"Schedulling tests for action: " + getName());

		/*
			If tests already started(but leaving test without failing or finishing all tests) set testIterator to null and schedule again
			 excluding double execution and going to next test after doTest execution
		 */
		if (runningTests && getTestIterator() != null) {
			setTestIterator(null);
			khenshin.postDelayed(forceScheduleTestsRunnable, 100L);
		}
		// Tests start 300 ms after the last call. Each call cancels the pending runnables first,
		// so only the latest schedule runs.
		khenshin.postDelayed(doTestsRunnable, 300L);
	}

	private Runnable doTestsRunnable = new Runnable() {
		public void run() {
			// Rechecked at run time because the current action may have changed during the delay.
			if (khenshin.isRunningAutomaton() && automaton.currentAction != null && automaton.currentAction.equals(Action.this)) {
				doTests();
			}
		}
	};

	private Runnable forceScheduleTestsRunnable = new Runnable() {
		@Override
		public void run() {
			scheduleTests();
		}
	};

	/**
	 * 1. Notifies the pre-transaction if required.
	 * 2. Runs okCallBack, or passes okCallBack and onCancel to the notification.
	 * @param okCallBack
	 * @param onCancel
     */
	public void checkAndNotifyPreTransaction(final Runnable okCallBack, final Runnable onCancel) {
		// notifyPreTransaction is unboxed here, so it must be set before this is called.
		if (notifyPreTransaction) {
			khenshin.pleaseWait();
			LogWrapper.d(TAG, "notify pre init");
			khenshin.notifyPreTransaction(okCallBack, onCancel);
			LogWrapper.d(TAG, "notify pre end");
		} else {
			// In this branch okCallBack always runs on the current activity's UI thread.
			khenshin.getCurrentActivity().runOnUiThread(okCallBack);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()+"@"+Integer.toHexString(hashCode()) + "#" + getName();
	}

	public void setAutomaton(Automaton automaton) {
		this.automaton = automaton;
	}

	public Automaton getAutomaton() {
		return automaton;
	}

}
