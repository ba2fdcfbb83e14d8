/*
 * Shows an image the user taps and turns each tap into percentage coordinates inside the image.
 * Those coordinates go into a script run by the current task's web client. When the click script
 * reports back, a second script runs and its string result is written into a masked feedback
 * field, which is the cell's single value. imageUrl, clickCode and feedbackCode must come from the
 * setters or saved state before onCreateView. The touch handler assumes the hosting activity is a
 * KhenshinActivity.
 */
package com.torsania.khenshin.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.torsania.khenshin.AsyncRemoteImageViewLoader;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.KhenshinActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;

public class ImageKeyboardCell extends AbstractCell {

	private static final String TAG = ImageKeyboardCell.class.getSimpleName();

	private String imageUrl;
	ImageView imageView;
	private Handler uiHandler;
	private String refererUrl;
	private String label;
	/**
	 * Script template in which :percentage_x: and :percentage_y: are replaced by the tap position.
	 */
	private String clickCode;
	private EditText feedback;
	/**
	 * Script whose string result is shown in feedback after each click.
	 */
	private String feedbackCode;
	
	public String getClickCode() {
		return clickCode;
	}

	public void setClickCode(String clickCode) {
		this.clickCode = clickCode;
	}

	public String getFeedbackCode() {
		return feedbackCode;
	}

	public void setFeedbackCode(String feedbackCode) {
		this.feedbackCode = feedbackCode;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setRefererUrl(String refererUrl) {
		this.refererUrl = refererUrl;
	}

	@Override
	public View getFieldView() {
		return feedback;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike ImageChallengeCell, every configured string is restored, including the scripts
		// the touch handler needs.
		if (savedInstanceState != null) {
			this.imageUrl = savedInstanceState.getString("imageUrl");
			this.refererUrl = savedInstanceState.getString("refererUrl");
			this.label = savedInstanceState.getString("label");
			this.clickCode = savedInstanceState.getString("clickCode");
			this.feedbackCode = savedInstanceState.getString("feedbackCode");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_keyboard, container, false);
		imageView = (ImageView) v.findViewById(R.id.imageKeyboard);
		feedback = (EditText) v.findViewById(R.id.feedback);

		
		imageView.setOnTouchListener(new View.OnTouchListener() {


			@Override
			public boolean onTouch(View v, MotionEvent e) {
				   
				LogWrapper.d(TAG, "width " + imageView.getWidth());
				LogWrapper.d(TAG, "x " + e.getX()) ;
				LogWrapper.d(TAG, "height " + imageView.getHeight());
				LogWrapper.d(TAG, "y " + e.getY()) ;
				// Position as a share of the view size, truncated to int: a tap at x 100 in a
				// 400-pixel-wide image gives 25.
				double percentageX = (100d * e.getX()) / imageView.getWidth();
				double percentageY = (100d * e.getY()) / imageView.getHeight();
				String code = clickCode
						.replace(":percentage_x:",  "" + (int) percentageX)
						.replace(":percentage_y:",  "" + (int) percentageY);
				((KhenshinActivity) getActivity()).khenshin.currentTask.automaton.webClient
				.evaluateKhipuJavascript(code, false, new JavaScriptResult(getClass().getName()) {

					@Override
					public void onResult() {
						((KhenshinActivity) getActivity()).khenshin.currentTask.automaton.webClient
						.evaluateKhipuJavascript(feedbackCode,false, new JavaScriptResult(getClass().getName()) {

							@Override
							public void onResult() {
								feedback.setText(getStringResult());
							}

					   		});
					   		
					   	}

				});
				// Returning false leaves the touch event unconsumed.
				return false;
			}

			
		});
		
		LogWrapper.d(TAG, "Downloading for challenge " + imageUrl);
		// Same loading as the challenge cell: a data URL is decoded from the text after its last
		// comma; otherwise the image is downloaded asynchronously with WebView cookies and the
		// referer.
		if (imageUrl.startsWith("data:")) {
		    byte[] decodedString = Base64.decode(imageUrl.substring(imageUrl.lastIndexOf(",") + 1), Base64.DEFAULT);
		    Bitmap bitMap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			imageView.setImageBitmap(bitMap);
		} else {
	    	AsyncRemoteImageViewLoader.downloadComplexImage(getContext(), imageView,imageUrl, CookieManager.getInstance().getCookie(imageUrl), refererUrl);			
		}
		// The feedback text is masked, and the label serves as its hint.
		feedback.setTransformationMethod(PasswordTransformationMethod.getInstance());
		feedback.setHint(label);
		feedback.setGravity(Gravity.START);
		return v;
	}

	/**
	 * Creates the Handler lazily on first call; the no-argument constructor binds it to the Looper
	 * of the calling thread.
	 */
	Handler getHandler() {
		if (uiHandler == null) {
			uiHandler = new Handler();
		}
		return uiHandler;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("imageUrl", imageUrl);		
		bundle.putString("refererUrl", refererUrl);			
		bundle.putString("label", label);
		bundle.putString("clickCode", clickCode);
		bundle.putString("feedbackCode", feedbackCode);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public String[] getValue() {
		// Always exactly one value: the current feedback text.
		String[] allValues = new String[1];
		allValues[0] = feedback.getText().toString();
		return allValues;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}



	/**
	 * No check is made, so any feedback, including empty, passes.
	 */
	@Override
	public String validationError() {
		return null;
	}

	@Override
	public boolean isFocused() {
		return false;
	}

	@Override
	public void clean() {
		feedback.setText("");
	}
	
	/**
	 * Returns false without moving focus, and isFocused likewise always reports false.
	 */
	@Override
	public boolean requestFocus() {
		return false;
	}

	@Override
	public void addText(CharSequence text) {
		feedback.append(text);
	}

	@Override
	public void backSpace() {
		// Drops the last character and moves the cursor to the end, as in the challenge cell.
		EditText field = feedback;
		CharSequence currentText = field.getText();
		if (currentText.length() > 0)
			field.setText(currentText.subSequence(0, currentText.length() - 1));
		field.setSelection(field.getText().length());
	
	}

}
