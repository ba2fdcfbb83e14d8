/*
 * Base for the received form fields. It keeps the id, the secure, focused and remember flags and a
 * savedValue common to all kinds, while each subclass turns itself into a cell through createCell.
 * Passing one shared ListIterator through every createCell call builds the fields one after
 * another in list order and lets each field see whether any remain.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;

import java.util.ListIterator;

/**
 * Base of every form field. remember starts false, so only a field whose Remember tag says so is
 * prefilled from stored values.
 */
public abstract class FormFieldDTO {
	private String id;
	private boolean secure;
	private boolean focused;
	private boolean remember = false;
	/**
	 * Null until set; a subclass may copy it into its cell, as TextFieldDTO does.
	 */
	private String savedValue;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public boolean isSecure() {
		return secure;
	}
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	public boolean isFocused() {
		return focused;
	}
	public void setFocused(boolean focused) {
		this.focused = focused;
	}
	public boolean isRemember() {
		return remember;
	}
	public void setRemember(boolean remember) {
		this.remember = remember;
	}
	public String getSavedValue() {
		return savedValue;
	}
	public void setSavedValue(String savedValue) {
		this.savedValue = savedValue;
	}

	/**
	 * Builds the field's cell and hands it to activity.addFormField with the same iterator, which
	 * then asks for the next field.
	 */
	public abstract void createCell(ListIterator<FormFieldDTO> iterator, AutomataFormActivity activity);
}
