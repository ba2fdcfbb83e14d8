/*
 * Pairs a merchant name with an ImagesDTO through plain getters and setters, with no checks.
 */
package com.torsania.khenshin.automaton.dto;

public class MerchantDTO {
	private String name;
	private ImagesDTO images;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ImagesDTO getImages() {
		return images;
	}
	public void setImages(ImagesDTO images) {
		this.images = images;
	}
}
