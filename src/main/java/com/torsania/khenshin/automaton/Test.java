/*
 * Holds one action test after conversion from its received form. The automaton reads code, delayed
 * and nextAction through getters, while error, warning and message reach callers only through the
 * Parameters map that getParams builds.
 */
package com.torsania.khenshin.automaton;

/**
 * One test of an action: JavaScript code that, when true, moves the automaton to nextAction with
 * the parameters built from this test's error, warning, message and delayed values.
 */
public class Test {
	private String UUID;
	private String code;
	private String nextAction;
	/**
	 * A primitive, so a test built without a delayed value reads as false.
	 */
	private boolean delayed;
	private String label;
	private String error;
	private String warning;
	private String message;

	public String getUUID() {
		return UUID;
	}
	public void setUUID(String UUID) {
		this.UUID = UUID;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getNextAction() {
		return nextAction;
	}
	public void setNextAction(String nextAction) {
		this.nextAction = nextAction;
	}
	public boolean getDelayed() {
		return delayed;
	}
	public void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setError(String error) {
		this.error = error;
	}
	public void setWarning(String warning) {
		this.warning = warning;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * A new Parameters on each call. Null values are left out, since Parameters.hasError and the
	 * like fail on a null value; "delayed" is always there as "true" or "false".
	 */
	public Parameters getParams() {
		Parameters params = new Parameters();
		if (error != null) params.put("error", error);
		if (warning != null) params.put("warning", warning);
		if (message != null) params.put("message", message);
		// String.valueOf gives the text "true" or "false", so readers compare text, not a Boolean.
		params.put("delayed", String.valueOf(delayed));
		return params;
	}
}
