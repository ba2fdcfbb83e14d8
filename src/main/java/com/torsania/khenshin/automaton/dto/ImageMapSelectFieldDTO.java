/*
 * Builds an ImageMapSelectCell whose options map each option value to a string taken from the
 * page. The script comes from the first formData entry: explicit code wins, otherwise one is
 * generated from the selector plus an optional frame. When formData is missing or empty, or the
 * entry has neither code nor selector, the method returns and never adds the cell. Otherwise the
 * script's map result is copied into a String map and set on the cell before the cell is added.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.ImageMapSelectCell;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public class ImageMapSelectFieldDTO extends FormFieldDTO {

	private static final String TAG = "ImageMapSelectFieldDTO";
	private String label;
	private FormDataDTO formData;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public FormDataDTO getFormData() {
		return formData;
	}

	public void setFormData(FormDataDTO formData) {
		this.formData = formData;
	}

	@Override
	public void createCell(final ListIterator<FormFieldDTO> iterator, final AutomataFormActivity activity) {
		final ImageMapSelectCell cell = new ImageMapSelectCell();
		cell.setCellId(getId());
		if( getLabel() != null )
			cell.setLabel(getLabel());
		// Only the first entry is consulted; any further entries are ignored.
		if( getFormData() != null && getFormData().size() > 0 ) {
			DataDTO data = getFormData().get(0);
			String code = null;
			if( data.getCode() != null && data.getCode().length() > 0 )
				code = data.getCode();
			else if( data.getSelector() != null && data.getSelector().length() > 0 ) {
				// Example: selector "select#x" with frame "f" yields the argument list
				// "'select#x', 'f'"; without a frame it is just "'select#x'".
				if( data.getFrame() != null && data.getFrame().length() > 0 )
					code = String.format("'%s', '%s'", data.getSelector(), data.getFrame());
				else
					code = String.format("'%s'", data.getSelector());
				// Maps each option's value to its innerHTML. A string argument to JavaScript's
				// replace swaps only the first &nbsp;.
				code = String.format("var values = {}; var options = Khipu.findAll(%s); for (var i = 0; i < options.length; i++) {values[options[i].value] = options[i].innerHTML.replace('&nbsp;',' ');}; return values;", code);

			}
			else {
				// Returning here leaves the cell unbuilt in the form, because addFormField is
				// never called.
				LogWrapper.w(TAG, "Select field without selector nor code");
				return;
			}

			activity.khenshin.currentTask.automaton.webClient.evaluateKhipuJavascript(code, false, new JavaScriptResult(this.getClass().getName())
			{

				@SuppressWarnings("unchecked")
				@Override
				public void onResult() {
					Map<String, Object> map = getMapResult();
					// Values are converted with toString but not trimmed, so surrounding
					// whitespace in the page text is kept.
					HashMap<String, String> images = new HashMap<String, String>(map.size());
					for (Map.Entry<String, Object> entry : map.entrySet())
						images.put(entry.getKey(), entry.getValue().toString());
					cell.setOptionUrls(images);
					activity.addFormField(cell, iterator);
				}
			});
		}
	}
}
