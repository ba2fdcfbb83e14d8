/*
 * Builds an ImageKeyboardCell and passes clickCode and feedbackCode to it as raw strings, without
 * running them here. Only imageCode and refererCode are evaluated through the web client, in that
 * order, and the referer script runs only when refererCode is non-null. Each string result is
 * stored on the cell as a URL. The cell is added to the activity only from the final callback,
 * after those URLs are set.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.ImageKeyboardCell;

import java.util.ListIterator;

public class ImageKeyboardDTO extends FormFieldDTO {
	private String imageCode;
	private String refererCode;
	private String feedbackCode;
	private String clickCode;
	private String label;

	public String getImageCode() {
		return imageCode;
	}

	public void setImageCode(String imageCode) {
		this.imageCode = imageCode;
	}

	public String getRefererCode() {
		return refererCode;
	}

	public void setRefererCode(String refererCode) {
		this.refererCode = refererCode;
	}

	public String getFeedbackCode() {
		return feedbackCode;
	}

	public void setFeedbackCode(String feedbackCode) {
		this.feedbackCode = feedbackCode;
	}

	public String getClickCode() {
		return clickCode;
	}

	public void setClickCode(String clickCode) {
		this.clickCode = clickCode;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public void createCell(final ListIterator<FormFieldDTO> iterator, final AutomataFormActivity activity) {
		final ImageKeyboardCell cell = new ImageKeyboardCell();
		cell.setCellId(getId());
		cell.setSecure(isSecure());
		cell.setFocused(isFocused());
		// True when the iterator has no element after the current one, meaning this is the last
		// field in the list.
		cell.setLast(!iterator.hasNext());
		cell.setLabel(label);
		cell.setSavedValue(getSavedValue());
		// Stored as script text for the cell to use; nothing here evaluates it.
		cell.setClickCode(getClickCode());
		cell.setFeedbackCode(getFeedbackCode());
		activity.khenshin.currentTask.automaton.webClient.evaluateKhipuJavascript(imageCode, false, new JavaScriptResult(this.getClass().getName())
		{

			@Override
			public void onResult() {
				cell.setImageUrl(getStringResult());
				// A null refererCode skips the second round trip, and the cell is added with only
				// its image URL set.
				if( refererCode != null ) {
					activity.khenshin.currentTask.automaton.webClient.evaluateKhipuJavascript(refererCode, false, new JavaScriptResult(this.getClass().getName())
					{
						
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
