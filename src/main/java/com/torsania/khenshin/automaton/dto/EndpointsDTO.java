/*
 * Holds the contract, return and cancel URL strings with plain accessors; the setters store values
 * unchanged and validate nothing.
 */
package com.torsania.khenshin.automaton.dto;

public class EndpointsDTO {
	private String contract;
	private String returnURL;
	private String cancelURL;
		
	public String getContract() {
		return contract;
	}
	public void setContract(String contract) {
		this.contract = contract;
	}
	public String getReturnURL() {
		return returnURL;
	}
	public void setReturnURL(String returnUrl) {
		this.returnURL = returnUrl;
	}
	public String getCancelURL() {
		return cancelURL;
	}
	public void setCancelURL(String cancelUrl) {
		this.cancelURL = cancelUrl;
	}
}
