/*
 * Builds a coordinates input cell whose labels are read from the current web page. createCell
 * allocates one label slot for each FormDataDTO entry and then starts fetchCoordinateLabel.
 * fetchCoordinateLabel evaluates script for one entry and calls itself again from the result
 * callback, so the labels are fetched strictly in order. When the data iterator is exhausted, it
 * builds the cell with the labels and length limits and adds it to the activity.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.CoordinatesCell;

import java.util.ListIterator;

public class CoordinatesFieldDTO extends FormFieldDTO{
	private final static String TAG = "CoordinatesFieldDTO";

	private int minLength;
	private int maxLength;
	private FormDataDTO formData;
	
	public FormDataDTO getFormData() {
		return formData;
	}
	public void setFormData(FormDataDTO formData) {
		this.formData = formData;
	}
	
	public int getMaxLength() {
		return maxLength;
	}
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	public int getMinLength() {
		return minLength;
	}
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}
	
	@Override
	public void createCell(ListIterator<FormFieldDTO> listIterator, AutomataFormActivity activity) {
		// With null or empty form data, no cell is created and addFormField is never called for
		// this field.
		if(getFormData() != null && getFormData().size() > 0){
			// Slots follow data positions, so an entry without a selector or code leaves null at
			// its index; for example, three entries where the second lacks both give labels [a,
			// null, c].
			String fieldLabels[] = new String[getFormData().size()];
			fetchCoordinateLabel(listIterator, getFormData().listIterator(), fieldLabels, activity);
		}
	} 

	// Fetches each coordinate label from the page one after another, then adds the cell
	private void fetchCoordinateLabel(final ListIterator<FormFieldDTO> listIterator, 
										final ListIterator<DataDTO> dataIterator,
										final String[] fieldLabels,
										final AutomataFormActivity activity){
		if(dataIterator.hasNext()){
			// next...
			final int index = dataIterator.nextIndex();
			final DataDTO data = dataIterator.next();
			
			// prepare code
			String code = null;
			// A non-empty selector takes precedence over code when both are set.
			if(data.getSelector() != null && data.getSelector().length() > 0){
				// frame as second parameter?
				if(data.getFrame() != null && data.getFrame().length() > 0){
					// The values are wrapped in single quotes without escaping; for example,
					// selector "#a" and frame "f" give "'#a', 'f'".
					code = String.format("'%s', '%s'", data.getSelector(), data.getFrame());
				}else{
					code = String.format("'%s'", data.getSelector());
				}
				// The inner HTML of all matches is joined. A string argument to replace swaps only
				// the first &nbsp; in each item.
				code = String.format("var label = ''; var items = Khipu.findAll(%s); " +
										"for (var i = 0; i < items.length; i++) " +
										"{label += items[i].innerHTML.replace('&nbsp;',' ');}; return label;", code);				
			}else if(data.getCode() != null && data.getCode().length() > 0){
				// The custom code is sent exactly as given.
				code = data.getCode();
			}else{
				LogWrapper.w(TAG, "Coordinate without selector or code: " + index);
				fieldLabels[index] = null;
				// A skipped entry recurses synchronously, so each entry in a run of skipped
				// entries adds one stack frame.
				fetchCoordinateLabel(listIterator, dataIterator, fieldLabels, activity);
				return;				
			}
			
			activity.khenshin.currentTask.automaton.webClient.
				evaluateKhipuJavascript(code, false, new JavaScriptResult(getClass().getName()) {
					@Override
					public void onResult() {
						// The result is stored in its slot before the next entry's fetch starts.
						fieldLabels[index] = getStringResult();
						fetchCoordinateLabel(listIterator, dataIterator, fieldLabels, activity);
					}
				});	
		}else{					
			// create the dynamic cell
			CoordinatesCell cel = new CoordinatesCell();
			cel.setCellId(getId());
			cel.setLabels(fieldLabels);
			cel.setSecure(isSecure());
			cel.setFocused(isFocused());
			// Set to true when no further form field follows this one in the outer iterator.
			cel.setLast(!listIterator.hasNext());
			cel.setMaxLength(getMaxLength());
			cel.setMinLength(getMinLength());
			
			// add
			activity.addFormField(cel, listIterator);
		}
	}
}
