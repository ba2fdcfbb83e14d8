/*
 * Shows a challenge image above a row of fieldCount text fields and returns what the user typed,
 * one string per field. The setters configure the cell before its view is built. onCreate restores
 * imageUrl, fieldCount, fieldLength and number from saved state, and onCreateView uses them to
 * load the image and build the fields. After that, getValue, validationError, the focus methods
 * and the addText and backSpace input methods all work on the fields list. That list only exists
 * once onCreateView has run.
 */
package com.torsania.khenshin.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsania.khenshin.AsyncRemoteImageViewLoader;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.FormActivity;

import java.util.LinkedList;
import java.util.List;

public class ImageChallengeCell extends AbstractCell {

	private static final String TAG = ImageChallengeCell.class.getSimpleName();

	/**
	 * When true, every field gets the numeric input class before the no-suggestions flag is added.
	 */
	private boolean number;
	/**
	 * Sets each field's width unit and is the length handed to each FocusChanger; 0 makes fields
	 * fill the row.
	 */
	private int fieldLength;
	private int fieldCount;

	private String imageUrl;
	ImageView imageView;
	LinearLayout fieldsContainer;
	private List<EditText> fields;
	/**
	 * A value of 0 disables that bound in validationError.
	 */
	private int minLength;
	private int maxLength;
	private String label;
	private Handler uiHandler;
	private String refererUrl;
	
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setRefererUrl(String refererUrl) {
		this.refererUrl = refererUrl;
	}

	/**
	 * The form's view for this cell is whichever field has focus, or the first field.
	 */
	@Override
	public View getFieldView() {
		return getCurrentField();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only these four values come back from saved state; the others keep what the setters gave
		// them.
		if (savedInstanceState != null) {
			this.imageUrl = savedInstanceState.getString("imageUrl");
			this.fieldCount = savedInstanceState.getInt("fieldCount");
			this.fieldLength = savedInstanceState.getInt("fieldLength");
			this.number = savedInstanceState.getBoolean("number");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_challenge, container, false);
		imageView = (ImageView) v.findViewById(R.id.imageChallenge);
		LogWrapper.d(TAG, "Downloading for challenge " + imageUrl);
		// imageUrl must be set before this point, since startsWith is called on it. A data URL is
		// decoded in place from the Base64 text after its last comma. Any other URL is fetched
		// asynchronously with the cookies the WebView cookie store holds for it, plus the referer.
		if (imageUrl.startsWith("data:")) {
		    byte[] decodedString = Base64.decode(imageUrl.substring(imageUrl.lastIndexOf(",") + 1), Base64.DEFAULT);
		    Bitmap bitMap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			imageView.setImageBitmap(bitMap);
		} else {
	    	AsyncRemoteImageViewLoader.downloadComplexImage(getContext(), imageView, imageUrl, CookieManager.getInstance().getCookie(imageUrl), refererUrl);			
		}
		fieldsContainer = (LinearLayout) v
				.findViewById(R.id.fieldsContainer);
		fields = new LinkedList<EditText>();
		for (int i = 0; i < fieldCount; i++) {
			EditText field = new EditText(v.getContext());
			if (number)
				field.setInputType(InputType.TYPE_CLASS_NUMBER);
			// secure comes from AbstractCell and masks the field's text.
			if (secure)
				field.setTransformationMethod(PasswordTransformationMethod.getInstance());
			field.setGravity(Gravity.CENTER_HORIZONTAL);
			// The flag is ORed into whatever input type the field already has, so the numeric
			// class set above is kept.
			field.setInputType(field.getInputType()
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			field.setSingleLine();
			fields.add(field);
		}
		
		// Each field except the last gets a FocusChanger holding the following field and
		// fieldLength; the last field has none.
		for (int i = 0; i < fields.size() - 1; i++) {
			fields.get(i).addTextChangedListener(new FocusChanger(fields.get(i+1), fieldLength));
		}
		// Only when last is set does the keyboard action become Done, which calls next on a
		// FormActivity host; the listener returns true, so the action is consumed either way.
		if (last) {
			fields.get(fields.size() - 1).setImeOptions(
					EditorInfo.IME_ACTION_DONE);
			fields.get(fields.size() - 1).setOnEditorActionListener(
					new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								if (getActivity() instanceof FormActivity) {
									((FormActivity) getActivity()).next();
								}
							}
							return true;
						}
					});
		}
		// A single field acts as a plain input: it shows the label as hint, aligns to the start
		// and is refilled with the saved value.
		if (fieldCount == 1) {
			fields.get(0).setHint(label);
			fields.get(0).setGravity(Gravity.START);
			if (getSavedValue() != null) {
				fields.get(0).setText(getSavedValue());
			}
		}

		LinearLayout.LayoutParams fieldLayoutParams;
		// Multi-field challenges with a known length get fixed widths of fieldLength*20 dp,
		// converted to pixels by display density, so 4 characters give 80 dp. Otherwise each field
		// fills the row.
		if (fieldLength > 0 && fieldCount > 1) {
			fieldLayoutParams = new LinearLayout.LayoutParams(
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fieldLength * 20, this.getResources().getDisplayMetrics()),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		} else {
			fieldLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, this.getResources().getDisplayMetrics());
		
		// One params object with 2 dp side margins is shared by every field.
		fieldLayoutParams.setMargins(margin, 0, margin, 0);
		for (EditText field : fields) {
			field.setLayoutParams(fieldLayoutParams);
			fieldsContainer.addView(field);
		}
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// These keys must match the ones read back in onCreate.
		bundle.putString("imageUrl", imageUrl);
		bundle.putInt("fieldCount", fieldCount);
		bundle.putInt("fieldLength", fieldLength);			
		bundle.putBoolean("number", number);			
		super.onSaveInstanceState(bundle);
	}

	@Override
	public String[] getValue() {
		// One entry per field in display order; unfilled fields give empty strings.
		String[] allValues = new String[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			allValues[i] = fields.get(i).getText().toString();
		}
		return allValues;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setFieldCount(int fieldCount) {
		this.fieldCount = fieldCount;
	}

	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}

	public void setNumber(boolean number) {
		this.number = number;
	}

	@Override
	public String validationError() {
		// Fields are checked in order and the first failure is returned. The minimum check runs
		// before the empty check, so with minLength 3 an empty field reports the at-least-3
		// message. The generic message appears only when minLength is 0.
		for(EditText field: fields){
			int len = field.getText().toString().length();
			if(this.minLength > 0 && len < this.minLength){
				return this.getString(R.string.allFieldsMustBeAtLeastNCharacters, this.minLength);
			} else if (this.maxLength > 0 && len > this.maxLength) {
				return this.getString(R.string.allFieldsMustBeAtMostNCharacters, this.maxLength);
			} else if(len == 0){
				return this.getString(R.string.formValidationError);
			}
		}
		return null;
	}

	@Override
	public boolean isFocused() {
		for(EditText field: fields){
			if(field.isFocused()){
				return true;
			}
		}
		return false;
	}

	@Override
	public void clean() {
		for (EditText field : fields){
			field.setText("");
		}
	}
	
	@Override
	public boolean requestFocus() {
		// Focus goes to the first empty field, so after two of three are filled it lands on the
		// third; if all are filled, it goes to the first.
		for (EditText field : fields){
			if (field.length() == 0) {
				return field.requestFocus();
				
			}
		}
		return fields.get(0).requestFocus();
	}

	@Override
	public void addText(CharSequence text) {
		getCurrentField().append(text);
	}

	@Override
	public void backSpace() {
		// Removes the last character of the current field, so "123" becomes "12". The cursor is
		// then placed at the end so further input appends.
		EditText field = getCurrentField();
		CharSequence currentText = field.getText();
		if (currentText.length() > 0)
			field.setText(currentText.subSequence(0, currentText.length() - 1));
		field.setSelection(field.getText().length());
	
	}

	/**
	 * Falls back to the first field when none has focus, so addText and backSpace always have a
	 * target.
	 */
	private EditText getCurrentField() {
		for (EditText field : fields){
			if (field.hasFocus()) {
				return field;
			} 
		}
		
		return fields.get(0);
	}
}
