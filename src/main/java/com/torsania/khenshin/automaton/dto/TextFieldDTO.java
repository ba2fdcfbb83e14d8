/*
 * Turns one text or number field definition into a cell and hands it to the form activity. The
 * protected createCell() chooses NumberCell or TextCell and copies the saved value. The overriding
 * createCell then copies id, label, secure, focus, length limits and the email flag, marks whether
 * the cell is last, and passes the cell and iterator on.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.widgets.NumberCell;
import com.torsania.khenshin.widgets.TextCell;

import java.util.ListIterator;

/**
 * Plain text field, or a number field when number is set. Subclasses change only the cell built by
 * createCell(); the settings are applied to it here.
 */
public class TextFieldDTO extends FormFieldDTO {
	private String label;
	private boolean number;
	private boolean email;
	/**
	 * Both limits are primitives, so an unset limit reaches the cell as 0.
	 */
	private int minLength;
	private int maxLength;
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public boolean isNumber() {
		return number;
	}
	public void setNumber(boolean number) {
		this.number = number;
	}
	public boolean isEmail() {
		return email;
	}
	public void setEmail(boolean email) {
		this.email = email;
	}
	public int getMinLength() {
		return minLength;
	}
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}
	public int getMaxLength() {
		return maxLength;
	}
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * The bare cell carrying the saved value.
	 */
	protected TextCell createCell() {
		// NumberCell is handled as a TextCell, so the setup that follows is the same for both
		// kinds.
		final TextCell cell = number ? new NumberCell() : new TextCell();
		cell.setSavedValue(getSavedValue());
		return cell;
	}

	@Override
	public void createCell(ListIterator<FormFieldDTO> iterator, AutomataFormActivity activity) {
		TextCell cell = createCell();
		cell.setCellId(getId());
		// A null label is skipped, so the cell keeps the label it started with.
		if (getLabel() != null)
			cell.setLabel(getLabel());
		cell.setSecure(isSecure());
		cell.setFocused(isFocused());
		cell.setMinLength(getMinLength());
		cell.setMaxLength(getMaxLength());
		cell.setEmail(isEmail());
		// The cell is marked last when no field follows it in the form list.
		cell.setLast(!iterator.hasNext());
		
		// Called only after every setting, so the activity receives a fully configured cell.
		activity.addFormField(cell, iterator);
	}
}
