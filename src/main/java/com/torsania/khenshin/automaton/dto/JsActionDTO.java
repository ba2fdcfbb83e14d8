/*
 * Holds the script text as given, with no checking or escaping here.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * JavaScript code run in the page by a JavaScriptAction.
 */
public class JsActionDTO {
	private String code;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
