/*
 * Says where a coordinate label comes from: a selector with an optional frame, or script code that
 * is used only when the selector is empty.
 */
package com.torsania.khenshin.automaton.dto;

public class DataDTO {
	private String code;
	private String selector;
	private String frame;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getSelector() {
		return selector;
	}
	public void setSelector(String selector) {
		this.selector = selector;
	}
	public String getFrame() {
		return frame;
	}
	public void setFrame(String frame) {
		this.frame = frame;
	}
}
