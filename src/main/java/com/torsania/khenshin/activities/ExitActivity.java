/*
 * Shows the final screen of a payment flow, or goes straight back to the host app when the exit
 * page is to be skipped. The layout, title, message, exit URL and result code come from intent
 * extras. Any payment id is added to the message as a three-part transaction code. Back, the
 * in-layout or bottom button, and the header finish item all call goToHostApp with the same
 * exitUrl and resultCode.
 */
package com.torsania.khenshin.activities;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Task;
import com.torsania.khenshin.Util;

public class ExitActivity extends KhenshinActivity
{
	private String title;
	private String exitUrl;
	private String paymentId;
	private String message;
    private int resultCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // Falls back to the success layout when no layout resource is passed.
        int layoutResId = getExtraInt(KhenshinConstants.EXTRA_LAYOUT_RESOURCE,R.layout.khenshin_process_success);
        setContentView(layoutResId);

        title = getExtraString(KhenshinConstants.EXTRA_TITLE);
        exitUrl = getExtraString(KhenshinConstants.EXTRA_INTENT_URL);
		message = getExtraString(KhenshinConstants.EXTRA_MESSAGE);

		paymentId = getExtraString(KhenshinConstants.EXTRA_PAYMENT_ID);
		// A payment id of exactly 12 characters is used as is, and any other length is replaced by
		// the first 12 characters of its SHA-1 string. For example, "abcdefghijkl" is shown as
		// "abcd", "efgh" and "ijkl".
		if(paymentId != null && !paymentId.isEmpty()) {
			String transacionId = paymentId;
			if(transacionId.length() != 12) {
				transacionId = Util.sha1(transacionId.getBytes()).substring(0, 12);
			}
			// The code is appended to any passed message; with no message it becomes the whole
			// message.
			message = (message != null ? message : "") + getString(R.string.transactionIdMessage, transacionId.substring(0, 4), transacionId.substring(4, 8), transacionId.substring(8, 12));
		}
		
		// RESULT_OK is the result code when none is passed.
		resultCode = getExtraInt(KhenshinConstants.EXTRA_RESULT_CODE, RESULT_OK);

        // Skipping returns before any action bar or button setup.
        if (khenshin.isSkipExitPage()) {
            goToHostApp(exitUrl, resultCode);
			return;
		}
        else {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);

            View customNav = LayoutInflater.from(this).inflate(R.layout.khenshin_toolbar_title, null);
            actionBar.setCustomView(customNav, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
            actionBar.setDisplayShowCustomEnabled(true);

            // Keeps the screen on while the result page is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Task task = khenshin.currentTask;
            if(task != null) {
                setupPaymentHeader(task);
            }

            // Style 1 shows the in-layout next button and style 2 shows the bottom bar button.
            // Both exit with the same URL and code.
            if(khenshin.getContinueButtonStyle() == 1) { // button
                try {
                    Button nextButton = (Button) findViewById(R.id.nextButton);
                    nextButton.setVisibility(View.VISIBLE);
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToHostApp(exitUrl, resultCode);
                        }
                    });
                } catch (NoSuchFieldError e) {
                    // ignore when the view id is not available
                }
            } else if(khenshin.getContinueButtonStyle() == 2) { // bottom
                try {
                    Button lowerBarButton = (Button) findViewById(R.id.lowerBarButton);
                    lowerBarButton.setVisibility(View.VISIBLE);
                    lowerBarButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToHostApp(exitUrl, resultCode);
                        }
                    });
                } catch (NoSuchFieldError e) {
                    // ignore when the view id is not available
                }
            }
        }
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        try {
            TextView titleView = (TextView) findViewById(R.id.title);
            if (title != null) {
                titleView.setText(title);
            } else {
                // With no title extra, the generic payment-success title is shown.
                titleView.setText(getString(R.string.paymentSucessTitle));
            }
        } catch (NoSuchFieldError e) {
            // ignore when the view id is not available
        }

        try {
            TextView messageView = (TextView) findViewById(R.id.message);
            // The layout's own message text is kept when no message was built.
            if (message != null) {
                messageView.setText(message);
            }
        } catch (NoSuchFieldError e) {
            // ignore when the view id is not available
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits to the host the same way the continue controls do.
        goToHostApp(exitUrl, resultCode);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Finishing in onStop means that once this screen is hidden, it is not shown again.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Style 0 puts a finish item in the header, handled in onOptionsItemSelected.
        if(khenshin.getContinueButtonStyle() == 0) { // header
            MenuItem finish = menu.add(Menu.NONE, R.id.finish, Menu.NONE, R.string.khenshinFinish);
            MenuItemCompat.setShowAsAction(finish, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.finish){
            goToHostApp(exitUrl, resultCode);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
