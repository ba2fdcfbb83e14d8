/*
 * Lets the user pick one of several images from a single-choice dialog and returns the key of the
 * chosen image. setOptionUrls fills two lists, keys and URLs, at matching positions. Clicking the
 * picker field builds ImageItems from the URLs, and the chosen position indexes back into the
 * keys. Until a choice is made, getValue returns null and validationError reports an error.
 */
package com.torsania.khenshin.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageMapSelectCell extends AbstractCell {

	private static final String TAG = ImageMapSelectCell.class.getSimpleName();
	private String label;
	private EditText pickerField;
	/**
	 * optionUrls.get(i) is the image for key optionKeys.get(i); both lists must stay the same
	 * length.
	 */
	private ArrayList<String> optionUrls = new ArrayList<String>();
	private ArrayList<String> optionKeys = new ArrayList<String>();
	private String selectedValue;
	private int selectedIndex = 0;

	@Override
	public View getFieldView() {
		return pickerField;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored lists replace the ones setOptionUrls filled; selectedValue is present only if a
		// choice had been saved.
		if (savedInstanceState != null) {
			this.label = savedInstanceState.getString("label");
			this.optionUrls = (ArrayList<String>) savedInstanceState
					.getSerializable("optionUrls");
			this.optionKeys = (ArrayList<String>) savedInstanceState
					.getSerializable("optionKeys");
			if (savedInstanceState.containsKey("selectedValue")) {
				this.selectedValue = savedInstanceState
						.getString("selectedValue");
			}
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
		pickerField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(v
						.getContext());
				LogWrapper.d(TAG, "OPTIONS: " + optionUrls.size());
				List<ImageItem> l = new ArrayList<ImageItem>();
				for (String url : optionUrls) {
					l.add(new ImageItem(url));
				}
				ImageArrayAdapter<ImageItem> imageArrayAdapter = new ImageArrayAdapter<ImageItem>(getActivity(), l);
				// The dialog opens with the first entry checked, regardless of any earlier choice.
				adb.setSingleChoiceItems(imageArrayAdapter, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Keys must parse as integers, or parseInt throws NumberFormatException.
						// The field shows the key plus one, so key "2" displays as image 3.
						pickerField.setText(getString(R.string.image_n, Integer.parseInt(optionKeys.get(item)) + 1));
						selectedValue = optionKeys.get(item);
						selectedIndex = item;
						dialog.dismiss();
					}
				});
				adb.setNegativeButton(getString(R.string.cancel), null);
				if (label != null) {
					adb.setTitle(label);
				}
				adb.show();
			}
		});
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("label", label);
		bundle.putStringArrayList("optionUrls", optionUrls);
		bundle.putStringArrayList("optionKeys", optionKeys);
		if (selectedValue != null) {
			bundle.putString("selectedValue", selectedValue);
		}
		super.onSaveInstanceState(bundle);
	}

	@Override
	public String[] getValue() {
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

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Appends in the map's iteration order, which HashMap leaves undefined; calling this twice
	 * adds every entry again.
	 */
	public void setOptionUrls(HashMap<String, String> options) {
		for (String key : options.keySet()) {
			optionKeys.add(key);
			optionUrls.add(options.get(key));
		}
	}

	@Override
	public boolean isFocused() {
		return false;
	}

	/**
	 * clean, addText and backSpace do nothing; the value changes only through the dialog.
	 */
	@Override
	public void clean() {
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
