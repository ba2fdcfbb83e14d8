/*
 * Holds the address as given, with no parsing or checking of the URL.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * Address loaded by a URLAction.
 */
public class URLActionDTO {
	private String address;
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
}
