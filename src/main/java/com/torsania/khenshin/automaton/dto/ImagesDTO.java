/*
 * Holder of three image URL strings with no checks; each stays null until set.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * Merchant image URLs in three sizes.
 */
public class ImagesDTO {
	private String small;
	private String medium;
	private String big;
	
	public void setSmall(String small) {
		this.small = small;
	}
	public void setMedium(String medium) {
		this.medium = medium;
	}
	public String getBig() {
		return big;
	}
	public void setBig(String big) {
		this.big = big;
	}
}
