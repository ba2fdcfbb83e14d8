/*
 * Mirrors Test as received, but names the target nextState where Test has nextAction, and gives a
 * getter for every field so a converter can copy each value across.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * One test of an action as received. delayed stays boxed, so an absent element reads as null.
 */
public class TestDTO {
	private String UUID;
	private String code;
	private String nextState;
	/**
	 * Copying this into Test's primitive delayed needs a null check, since unboxing null throws
	 * NullPointerException.
	 */
	private Boolean delayed;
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
	public String getNextState() {
		return nextState;
	}
	public void setNextState(String nextState) {
		this.nextState = nextState;
	}
	public Boolean getDelayed() {
		return delayed;
	}
	public void setDelayed(Boolean delayed) {
		this.delayed = delayed;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public String getWarning() {
		return warning;
	}
	public void setWarning(String warning) {
		this.warning = warning;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
