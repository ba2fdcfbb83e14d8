/*
 * Plain holder with no logic: title and info as text and infoData as a FormDataDTO, each null
 * until set.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * Texts shown above a form. When infoData is set, info is a format pattern filled from it.
 */
public class MessagesDTO {
	private String title;
	private String info;
	private FormDataDTO infoData;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public FormDataDTO getInfoData() {
		return infoData;
	}
	public void setInfoData(FormDataDTO infoData) {
		this.infoData = infoData;
	}
}
