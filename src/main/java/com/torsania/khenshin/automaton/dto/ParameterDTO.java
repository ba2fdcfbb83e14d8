/*
 * A mutable pair with no checks; null or duplicate keys are kept as given.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * One key and value pair of an automaton's parameters.
 */
public class ParameterDTO {
	private String key;
	private String value;
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
