/*
 * Plain data holder with no logic; retry is a primitive and reads false when never set, and title
 * and message stay null until set.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * Title and message of the error screen, and whether the task may be retried from it.
 */
public class AlertErrorActionDTO {
	private String title;
	private String message;
	private boolean retry;
	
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
	public boolean isRetry() {
		return retry;
	}
	public void setRetry(boolean retry) {
		this.retry = retry;
	}
}
