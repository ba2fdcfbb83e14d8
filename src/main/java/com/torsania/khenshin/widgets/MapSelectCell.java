/*
 * A form cell that lets the user pick one entry of a key-to-label map from a single-choice dialog.
 * The chosen label is shown in an EditText and the chosen key is reported as the cell's value.
 * Callers fill options with setOptionLabels and may preset one with setSelectedIndex before
 * onCreateView builds the field. The label, options and selection are saved in onSaveInstanceState
 * and restored in onCreate. Until a selection is made, getValue returns null and validationError
 * reports an error.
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

import java.util.ArrayList;
import java.util.HashMap;

public class MapSelectCell extends AbstractCell {

	private static final String TAG = MapSelectCell.class.getSimpleName();

	private String label;
	/**
	 * Parallel lists: entry i of optionLabels is the label shown for the key at entry i of
	 * optionKeys.
	 */
	private ArrayList<String> optionLabels = new ArrayList<String>();
	private ArrayList<String> optionKeys = new ArrayList<String>();
	private EditText pickerField;
	/**
	 * An index of 0 only pre-checks the first dialog row; selectedValue stays null until the user
	 * or setSelectedIndex picks an option.
	 */
	private int selectedIndex = 0;
	private String selectedLabel, selectedValue;

	@Override
	public View getFieldView() {
		return pickerField;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the lists with the saved ones; selectedIndex falls back to 0 when it was not
		// saved.
		if (savedInstanceState != null) {
			label = savedInstanceState.getString("label");
			optionLabels = (ArrayList<String>) savedInstanceState
					.getSerializable("optionLabels");
			optionKeys = (ArrayList<String>) savedInstanceState
					.getSerializable("optionKeys");
			if (savedInstanceState.containsKey("selectedValue")) {
				selectedValue = savedInstanceState.getString("selectedValue");
			}
			if (savedInstanceState.containsKey("selectedLabel")) {
				selectedLabel = savedInstanceState.getString("selectedLabel");
			}
			selectedIndex = savedInstanceState.getInt("selectedIndex", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_field, container, false);

		pickerField = (EditText) view.findViewById(R.id.fieldPicker);
		// The label is shown as the field text until a selection exists, and the selected label
		// then overwrites it.
		if (label != null) {
			pickerField.setText(label);
		}
		if (selectedLabel != null) {
			pickerField.setText(selectedLabel);
		}
		pickerField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AlertDialog.Builder adb = new AlertDialog.Builder(
						view.getContext());
				LogWrapper.d(TAG, "OPTIONS: " + optionLabels.size());
				// Tapping a row commits the selection immediately and closes the dialog.
				adb.setSingleChoiceItems(
						optionLabels.toArray(new String[] {}), selectedIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int which) {
								LogWrapper.d(TAG, "mapselect dismissing "
										+ dialogInterface.toString());
								selectedLabel = optionLabels.get(which);
								selectedValue = optionKeys.get(which);
								pickerField.setText(selectedLabel);
								selectedIndex = which;
								dialogInterface.dismiss();
							}
						});
				adb.setPositiveButton(getString(R.string.accept),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int which) {
								LogWrapper.d(TAG, "mapselect dismissing "
										+ dialogInterface.toString());
								ListView lv = ((AlertDialog) dialogInterface)
										.getListView();
								// Returns -1 (ListView.INVALID_POSITION) when no row is checked.
								// With exactly one option, 0 is forced. The selection is updated
								// only when both lists are non-empty.
								int option = lv.getCheckedItemPosition();
								if (optionLabels.size() == 1)
									option = 0;
								try {
									if (optionLabels.size() > 0
											&& optionKeys.size() > 0) {
										selectedLabel = optionLabels.get(option);
										selectedValue = optionKeys.get(option);
										pickerField.setText(selectedLabel);
										selectedIndex = option;
									}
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
		// Saved as a string ArrayList; onCreate reads it back with getSerializable, which works
		// because ArrayList is Serializable.
		outState.putStringArrayList("optionLabels", optionLabels);
		outState.putStringArrayList("optionKeys", optionKeys);
		if (selectedValue != null) {
			outState.putString("selectedValue", selectedValue);
		}
		if (selectedLabel != null) {
			outState.putString("selectedLabel", selectedLabel);
		}
		outState.putInt("selectedIndex", selectedIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	public String[] getValue() {
		// Reports the map key, not the label, wrapped in a one-element array.
		if (selectedValue != null) {
			return new String[] { selectedValue };
		}
		return null;
	}

	@Override
	public String validationError() {
		if (selectedValue == null) {
			return getString(R.string.formValidationError);
		}
		return null;
	}

	@Override
	public void clean() {
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Appends, so repeated calls accumulate options. Their order follows the HashMap's iteration
	 * order, which is not insertion order.
	 */
	public void setOptionLabels(HashMap<String, String> optionMap) {
		for (String key : optionMap.keySet()) {
			optionKeys.add(key);
			optionLabels.add(optionMap.get(key));
		}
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

	/**
	 * Must run after setOptionLabels. With 3 options, only indexes 0 to 2 are accepted, and
	 * out-of-range values are silently ignored.
	 */
	public void setSelectedIndex(int defaultIndex) {
		if (defaultIndex < 0 || defaultIndex > optionKeys.size() - 1) {
			return;
		}
		selectedIndex = defaultIndex;
		selectedValue = optionKeys.get(selectedIndex);
		selectedLabel = optionLabels.get(selectedIndex);
	}

}
