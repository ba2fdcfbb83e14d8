/*
 * Plain holder of one field; the params text is stored as given, with no parsing here.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * Parameters of one operation notice, kept as the raw text of its Params element.
 */
public class AppEndpointDTO {
	private String params;
	
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
}
