/*
 * Builds a debit-card cell with only its id and saved value, then adds it synchronously. No script
 * evaluation is involved.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.widgets.WebpayDebitCardCell;

import java.util.ListIterator;

public class WebpayDebitCardFieldDTO extends FormFieldDTO {
	
	@Override
	public void createCell(final ListIterator<FormFieldDTO> iterator, final AutomataFormActivity activity) {
		final WebpayDebitCardCell cell = new WebpayDebitCardCell();
		cell.setCellId(getId());
		cell.setSavedValue(getSavedValue());
		activity.addFormField(cell, iterator);
	}
}
