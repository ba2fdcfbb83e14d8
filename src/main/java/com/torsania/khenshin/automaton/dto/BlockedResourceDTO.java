/*
 * Wraps one string so each blocked entry is its own object; the value is not checked.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * Holds a single string value for one blocked resource entry.
 */
public class BlockedResourceDTO {
	private String value;
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
