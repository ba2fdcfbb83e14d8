/*
 * Wraps a single string value behind a plain getter and setter.
 */
package com.torsania.khenshin.automaton.dto;

public class MandatoryResourceDTO {
	String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
