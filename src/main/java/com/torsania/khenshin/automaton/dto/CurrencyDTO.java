/*
 * Mutable holder with no logic; decimalPlaces is a primitive int, so an unset value reads as 0.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * Currency as received: code, symbols and number of decimal places.
 */
public class CurrencyDTO {
	private String code;
	private String symbolLeft;
	private String symbolRight;
	/**
	 * Not range-checked here; a negative value is kept as given.
	 */
	private int decimalPlaces;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getSymbolLeft() {
		return symbolLeft;
	}
	public void setSymbolLeft(String symbolLeft) {
		this.symbolLeft = symbolLeft;
	}
	public String getSymbolRight() {
		return symbolRight;
	}
	public void setSymbolRight(String symbolRight) {
		this.symbolRight = symbolRight;
	}
	public int getDecimalPlaces() {
		return decimalPlaces;
	}
	public void setDecimalPlaces(int decimalPlaces) {
		this.decimalPlaces = decimalPlaces;
	}
}
