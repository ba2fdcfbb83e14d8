/*
 * A text form cell that inflates the text_field layout itself. It sets the hint, restores the
 * saved text, and makes the last cell's Done action advance the FormActivity. It also registers
 * its field with the host's custom keyboard when the host implements KhenshinKeyboardActivity.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.FormActivity;

public class RutCell extends TextCell {

	private String TAG = RutCell.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.text_field, container, false);

		valueField = (EditText) view.findViewById(R.id.valueField);
		textInputLayout = (TextInputLayout) view
				.findViewById(R.id.valueFieldTextInputLayout);

		if (label != null) {
			// The hint goes on the TextInputLayout when the layout has one, otherwise on the
			// EditText itself.
			if (textInputLayout != null) {
				textInputLayout.setHint(label);
			} else {
				valueField.setHint(label);
			}
		}
		if (getSavedValue() != null) {
			// append puts the cursor after the restored text.
			valueField.append(getSavedValue());
		}
		if (last) {
			valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);
			valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (getActivity() instanceof FormActivity) {
							((FormActivity) getActivity()).next();
						}
					}
					// Consumes every editor action, not only Done.
					return true;
				}
			});

		}
		// Registering makes the custom keypad, rather than the system keyboard, handle this field.
		if(getActivity() instanceof KhenshinKeyboardActivity){
			((KhenshinKeyboardActivity)getActivity()).getKhenshinKeyboard().registerEditText(valueField);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus is requested again on resume only when the cell is flagged as focused.
		if (focused) {
			valueField.requestFocus();
		}
	}
}
