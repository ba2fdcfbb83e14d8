/*
 * A form cell that chooses one string from an array through a single-choice dialog and reports the
 * chosen position as a decimal string. Callers set the label and options, and may call
 * setSelectedIndex so the preset option's text shows when the view is built. The label, options,
 * index and default flag are saved in onSaveInstanceState and restored in onCreate. selectedIndex
 * starts at 0 and nothing here sets it to null, so an untouched cell reports "0" and passes
 * validation.
 */
package com.torsania.khenshin.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;

public class SelectCell extends AbstractCell {

	private static final String TAG = SelectCell.class.getSimpleName();

	private String label;
	private String[] optionLabels;
	private EditText pickerField;
	private Integer selectedIndex = 0;
	/**
	 * Set only by setSelectedIndex; it makes onCreateView show that option's text instead of the
	 * label.
	 */
	private boolean defaultSelected = false;

	@Override
	public View getFieldView() {
		return pickerField;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			label = savedInstanceState.getString("label");
			optionLabels = savedInstanceState.getStringArray("optionLabels");
			// The saved index is restored only when present; otherwise the current value (0 by
			// default) stays.
			if (savedInstanceState.containsKey("selectedIndex")) {
				selectedIndex = savedInstanceState.getInt("selectedIndex");
			}
			defaultSelected = savedInstanceState.getBoolean("defaultSelected",
					false);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_field, container, false);

		pickerField = (EditText) view.findViewById(R.id.fieldPicker);
		if (label != null) {
			pickerField.setText(label);
		}
		// Needs optionLabels to be set, because it reads the array at selectedIndex.
		if (defaultSelected) {
			pickerField.setText(optionLabels[selectedIndex]);
		}
		pickerField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AlertDialog.Builder adb = new AlertDialog.Builder(
						view.getContext());
				LogWrapper.d(TAG, "OPTIONS: " + optionLabels.length);
				// Tapping a row shows its text, stores its index and closes the dialog at once.
				adb.setSingleChoiceItems(optionLabels, selectedIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int which) {
								pickerField.setText(optionLabels[which]);
								selectedIndex = which;
								LogWrapper.d(TAG, "selectcell dismissing");
								dialogInterface.dismiss();
							}
						});
				adb.setPositiveButton(getString(R.string.accept),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int which) {
								ListView lv = ((AlertDialog) dialogInterface)
										.getListView();
								// -1 when no row is checked; with a single option, 0 is forced.
								int option = lv.getCheckedItemPosition();
								if (optionLabels.length == 1)
									option = 0;
								try {
									pickerField.setText(optionLabels[option]);
									selectedIndex = option;
									LogWrapper.d(TAG, "selectcell dismissing");
								} catch (ArrayIndexOutOfBoundsException ex) {
								}
								dialogInterface.dismiss();
							}
						});
				if (label != null) {
					adb.setTitle(label);
				}
				adb.show();

			}
		});
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("label", label);
		outState.putStringArray("optionLabels", optionLabels);
		if (selectedIndex != null) {
			outState.putInt("selectedIndex", selectedIndex);
		}
		outState.putBoolean("defaultSelected", defaultSelected);
		super.onSaveInstanceState(outState);
	}

	@Override
	public String[] getValue() {
		// For example, choosing the third option returns "2".
		if (selectedIndex != null) {
			return new String[] { selectedIndex.toString() };
		}
		return null;
	}

	@Override
	public void clean() {
	}

	/**
	 * Must run after setOptionLabels because it reads the array length. With 4 labels, only 0 to 3
	 * are accepted, and other values are ignored.
	 */
	public void setSelectedIndex(int defaultIndex) {
		if (defaultIndex < 0 || defaultIndex > optionLabels.length - 1) {
			return;
		}
		selectedIndex = defaultIndex;
		defaultSelected = true;
	}

	@Override
	public String validationError() {
		if (selectedIndex == null) {
			return getString(R.string.formValidationError);
		}
		return null;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setOptionLabels(String[] optionLabels) {
		this.optionLabels = optionLabels;
	}

	/**
	 * This cell never takes keyboard focus, and its text-entry hooks below do nothing.
	 */
	@Override
	public boolean isFocused() {
		return false;
	}

	@Override
	public boolean requestFocus() {
		return false;
	}

	@Override
	public void addText(CharSequence text) {

	}

	@Override
	public void backSpace() {

	}

}
