/*
 * Builds an ImageChallengeCell from this field's settings, then fills in its URLs by running
 * stored script snippets through the current task's web client. The imageCode script runs first
 * and its string result becomes the image URL. The refererCode script runs only after that result
 * arrives, and only when refererCode is non-null; its result becomes the referer URL. The cell
 * reaches the activity only from the last callback in this chain, so it is added later and only
 * once its URLs are set.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.ImageChallengeCell;

import java.util.ListIterator;

public class ImageChallengeDTO extends FormFieldDTO {

	private String label;
	private boolean number;
	private String imageCode;
	/**
	 * Optional second script; when null the chain stops after the image URL and the cell is added
	 * straight away.
	 */
	private String refererCode;
	private int minLength;
	private int maxLength;
	private int fieldCount;
	private int fieldLength;
	
	public String getRefererCode() {
		return refererCode;
	}

	public void setRefererCode(String refererCode) {
		this.refererCode = refererCode;
	}

	public boolean isNumber() {
		return number;
	}

	public void setNumber(boolean number) {
		this.number = number;
	}

	public String getImageCode() {
		return imageCode;
	}

	public void setImageCode(String imageCode) {
		this.imageCode = imageCode;
	}

	public int getFieldCount() {
		return fieldCount;
	}

	public void setFieldCount(int fieldCount) {
		this.fieldCount = fieldCount;
	}

	public int getFieldLength() {
		return fieldLength;
	}

	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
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

	@Override
	public void createCell(final ListIterator<FormFieldDTO> iterator, final AutomataFormActivity activity) {
		final ImageChallengeCell cell = new ImageChallengeCell();
		cell.setFieldCount(fieldCount);
		cell.setFieldLength(fieldLength);
		cell.setNumber(number);
		cell.setCellId(getId());
		cell.setSecure(isSecure());
		cell.setFocused(isFocused());
		cell.setLast(!iterator.hasNext());
		cell.setLabel(label);
		// Uses the getters, which return the same fields that fieldCount and fieldLength are
		// copied from directly above.
		cell.setMaxLength(getMaxLength());
		cell.setMinLength(getMinLength());
		cell.setSavedValue(getSavedValue());

		// The anonymous JavaScriptResult captures cell, iterator and activity, so these must be
		// final; the activity and iterator are used again inside the nested callback.
		activity.khenshin.currentTask.automaton.webClient.evaluateKhipuJavascript(imageCode, false, new JavaScriptResult(this.getClass().getName())
		{
			@Override
			public void onResult() {
			    cell.setImageUrl(getStringResult());
				// Nesting the second evaluation inside the first callback forces the order image,
				// then referer, then addFormField.
				if( refererCode != null ) {
					activity.khenshin.currentTask.automaton.webClient.evaluateKhipuJavascript(refererCode, false, new JavaScriptResult(this.getClass().getName()) {
						@Override
						public void onResult() {
							cell.setRefererUrl(getStringResult());
							activity.addFormField(cell, iterator);
						}
					});
				}
				else
					activity.addFormField(cell, iterator);
			}

		});
	}
}
