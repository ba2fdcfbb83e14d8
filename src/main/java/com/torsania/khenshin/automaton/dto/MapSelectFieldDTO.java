/*
 * Builds a MapSelectCell whose option labels map each option value to its text. The script comes
 * from the first formData entry: explicit code first, otherwise one is generated from the selector
 * and an optional frame. The result map is trimmed and set on the cell, and defaultIndex is
 * applied if it parses as an integer. The cell is added only from the callback. When formData is
 * absent or empty, or the entry has neither code nor selector, the cell is never added.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.MapSelectCell;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public class MapSelectFieldDTO extends FormFieldDTO {
	private static final String TAG = "MapSelectFieldDTO";
	private String label;
	private FormDataDTO formData;
	/**
	 * Kept as text and parsed only when the result arrives; for example "2" selects index 2, while
	 * "two" is silently ignored.
	 */
	private String defaultIndex;
	
	public String getDefaultIndex() {
		return defaultIndex;
	}

	public void setDefaultIndex(String defaultIndex) {
		this.defaultIndex = defaultIndex;
	}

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
		final MapSelectCell cell = new MapSelectCell();
		cell.setCellId(getId());
		if( getLabel() != null )
			cell.setLabel(getLabel());
		// Only the first formData entry is used.
		if( getFormData() != null && getFormData().size() > 0 ) {
			DataDTO data = getFormData().get(0);
			String code = null;
			if( data.getCode() != null && data.getCode().length() > 0 )
				code = data.getCode();
			else if( data.getSelector() != null && data.getSelector().length() > 0 ) {
				// Example: selector "select#b" and frame "main" become "'select#b', 'main'"; with
				// no frame only "'select#b'" is passed.
				if( data.getFrame() != null && data.getFrame().length() > 0 )
					code = String.format("'%s', '%s'", data.getSelector(), data.getFrame());
				else
					code = String.format("'%s'", data.getSelector());
				// A string argument to JavaScript's replace changes only the first &nbsp; in each
				// label.
				code = String.format(
					"var labels = {}; var options = Khipu.findAll(%s); for (var i = 0; i < options.length; i++) {labels[options[i].value] = options[i].innerHTML.replace('&nbsp;',' ');}; return labels;",
					code
				);

			}
			else {
				// The warning is the only trace; the cell is not added.
				LogWrapper.w(TAG, "Select field without selector nor code");
				return;
			}

			activity.khenshin.currentTask.automaton.webClient.evaluateKhipuJavascript(code, false, new JavaScriptResult(this.getClass().getName())
			{

				@SuppressWarnings("unchecked")
				@Override
				public void onResult() {
					Map<String, Object> map = getMapResult();
					HashMap<String, String> labels = new HashMap<String, String>(map.size());
					for (Map.Entry<String, Object> entry : map.entrySet())
						labels.put(entry.getKey().trim(), entry.getValue().toString().trim());
					cell.setOptionLabels(labels);
					if( defaultIndex != null )
						try {
							// A non-numeric defaultIndex throws NumberFormatException, which is
							// swallowed, so no index is set but the cell is still added.
							cell.setSelectedIndex(Integer.valueOf(defaultIndex));
						}
						catch (NumberFormatException exception) {}
					activity.addFormField(cell, iterator);
				}
			});
		}
	}

}
