/*
 * Creates a credit card cell that carries only this field's id and saved value, and adds it to the
 * activity at the iterator's position.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.widgets.CreditCardCell;

import java.util.ListIterator;

public class CreditCardFieldDTO extends FormFieldDTO{
	@Override
	public void createCell(ListIterator<FormFieldDTO> listIterator, AutomataFormActivity activity) {
		// create the dynamic cell
		CreditCardCell cel = new CreditCardCell();
		cel.setCellId(getId());
		cel.setSavedValue(getSavedValue());
		
		// add
		activity.addFormField(cel, listIterator);
	} 
}
