/*
 * Builds a credit-card cell with its id and saved value. With no formData, or an empty list, the
 * cell is added at once. Otherwise the first entry's code is evaluated, and its array-of-maps
 * result is set as shares data before the cell is added. If that entry has no code, the method
 * returns without adding the cell.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.WebpayCreditCardCell;

import java.util.ListIterator;
import java.util.Map;

public class WebpayCreditCardFieldDTO extends FormFieldDTO {

	private FormDataDTO formData;

	public FormDataDTO getFormData() {
		return formData;
	}

	public void setFormData(FormDataDTO formData) {
		this.formData = formData;
	}

	@Override
	public void createCell(final ListIterator<FormFieldDTO> iterator, final AutomataFormActivity activity) {
		final WebpayCreditCardCell cell = new WebpayCreditCardCell();
		cell.setCellId(getId());
		cell.setSavedValue(getSavedValue());
		if( getFormData() != null && getFormData().size() > 0 ) {
			DataDTO data = getFormData().get(0);
			String code = null;
			// Only code is accepted here; selector and frame are not consulted.
			if( data.getCode() != null && data.getCode().length() > 0 )
				code = data.getCode();
			else
				return;

			activity.khenshin.currentTask.automaton.webClient.evaluateKhipuJavascript(code, false, new JavaScriptResult(this.getClass().getName())
			{

				@SuppressWarnings("unchecked")
				@Override
				public void onResult() {
					// The map array is handed to the cell as returned, with no copying or
					// trimming.
					Map<String, String>[] data = getMapArrayResult();
					cell.setSharesData(data);
					activity.addFormField(cell, iterator);
				}
			});
		}
		else {
			// Without formData the cell is added synchronously, and its shares data is left unset.
			activity.addFormField(cell, iterator);
		}
	}
}
