/*
 * Both colours are kept as raw strings with no parsing here, so a missing one stays null.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * Primary and secondary colours of an automaton, as given in the XML.
 */
public class ColorsDTO {
	private String primary;
	private String secondary;
	
	public String getPrimary() {
		return primary;
	}
	public void setPrimary(String primary) {
		this.primary = primary;
	}
	public String getSecondary() {
		return secondary;
	}
	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}
}
