/*
 * Builds a SelectCell whose labels follow option order as a string array. The script comes from
 * the first formData entry: explicit code first, otherwise one generated from the selector and an
 * optional frame. When the result arrives, each label is trimmed, defaultIndex is applied if it
 * parses, and the cell is added. A null result, missing or empty formData, or an entry with
 * neither code nor selector means the cell is never added.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.SelectCell;

import java.util.ListIterator;

public class SelectFieldDTO extends FormFieldDTO {

	private static final String TAG = "SelectFieldDTO";
	private String label;
	private FormDataDTO formData;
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
		final SelectCell cell = new SelectCell();
		cell.setCellId(getId());
		if( getLabel() != null )
			cell.setLabel(getLabel());
		if( getFormData() != null && getFormData().size() > 0 ) {
			// Only the first formData entry is consulted.
			DataDTO data = getFormData().get(0);
			String code = null;
			if( data.getCode() != null && data.getCode().length() > 0 )
				code = data.getCode();
			else if( data.getSelector() != null && data.getSelector().length() > 0 ) {
				if( data.getFrame() != null && data.getFrame().length() > 0 )
					code = String.format("'%s', '%s'", data.getSelector(), data.getFrame());
				else
					code = String.format("'%s'", data.getSelector());
				// Labels are stored by position rather than by option value, so label i belongs to
				// the i-th matched option; the values themselves are never read.
				code = String.format(
					"var labels = new Array(); var options = Khipu.findAll(%s); for (var i = 0; i < options.length; i++) {labels[i] = options[i].innerHTML.replace('&nbsp;',' ');}; return labels;",
					code
				);

			}
			else {
				LogWrapper.w(TAG, "Select field without selector nor code");
				return;
			}

			activity.khenshin.currentTask.automaton.webClient.evaluateKhipuJavascript(code, false, new JavaScriptResult(this.getClass().getName())
			{

				@Override
				public void onResult() {
					String[] result = getStringArrayResult();
					// A null array skips addFormField, so the field does not appear in the form.
					if( result != null ) {
						String[] labels = new String[result.length];
						for (int i = 0; i < result.length; i++)
							labels[i] = result[i].trim();
						cell.setOptionLabels(labels);
						if( defaultIndex != null )
							try {
								// A defaultIndex such as "x" raises NumberFormatException, which
								// is ignored, and the cell is added with no preset selection.
								cell.setSelectedIndex(Integer.valueOf(defaultIndex));
							}
							catch (NumberFormatException exception) {}
						activity.addFormField(cell, iterator);
					}
				}
			});
		}
	}

}
