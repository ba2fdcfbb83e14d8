/*
 * Two plain fields: enabled defaults to false and content to null, so a worker that is never set
 * counts as disabled.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * Script worker of an automaton: used only when enabled and its content is not empty.
 */
public class KikaijuDTO {
	private boolean enabled;
	private String content;
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
