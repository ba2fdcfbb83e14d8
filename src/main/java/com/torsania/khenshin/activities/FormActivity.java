/*
 * Base screen for one payment form step. preCreate must run first, from a subclass's onCreate,
 * because every view field is assigned there. It inflates the form layout and sets up the toolbar
 * as a URL bar or a plain title. It also wires the continue button for the configured style, the
 * remember-values checkbox, an optional background colour and the custom keyboard. Subclasses
 * supply next to submit the form and stopPayment to abort, and read the cells map that putCell
 * fills. The checkbox listener and onActivityResult together gate remembering values behind a
 * device-credential check.
 */
package com.torsania.khenshin.activities;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torsania.khenshin.AsyncRemoteImageViewLoader;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Task;
import com.torsania.khenshin.widgets.AbstractCell;
import com.torsania.khenshin.widgets.KhenshinKeyboard;
import com.torsania.khenshin.widgets.KhenshinKeyboardActivity;
import com.torsania.khenshin.widgets.KhenshinKeyboardView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class FormActivity extends KhenshinActivity implements KhenshinKeyboardActivity {

    private static final String TAG = FormActivity.class.getSimpleName();
    private TextView acceptTermsView;
    /**
     * Keyed by cell id. It stays null until putCell adds the first cell, and a later cell with the
     * same id replaces the earlier one.
     */
    Map<String, AbstractCell> cells;
    /**
     * Only one of the two buttons is assigned, chosen by the continue button style: 1 sets
     * inFormButton and 2 sets lowerBarButton. Any other style leaves both null, so every use
     * checks for null.
     */
    Button lowerBarButton;
    Button inFormButton;
    ScrollView formBody;
    CheckBox remeberValues;
    TableLayout messagesTable;
    View rootView;
    Task task;
    View formTable;
    KhenshinKeyboardView keyboardView;
    private TextView bankDomain;
    private TextView bankProtocol;
    private TextView bankPath;
    private TextView progressStatusMessage;
    private View progressStatus;
    private KhenshinKeyboard rutKeyboard;
    private static final String HTTPS = "https";
    private static final String HTTP = "http";

    /**
     * Calls setContentView itself, so every findViewById below and every view field in this class
     * is only valid after this method returns.
     */
    void preCreate() {

        setContentView(R.layout.form_action);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Keeps the screen on for as long as the form window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Icons stuff
        assert toolbar != null;
        // The MULTIPLY filter tints the stop icon with the primary text colour. Taps on this
        // navigation icon arrive as android.R.id.home in onOptionsItemSelected and ask whether to
        // stop.
        Drawable d = getResources().getDrawable(R.drawable.ic_stop);
        d.setColorFilter(getResources().getColor(R.color.khenshin_primary_text), PorterDuff.Mode.MULTIPLY);
        toolbar.setNavigationIcon(d);

        // By default the activity title is visible, so I disable it 
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Browser bar or plain title
        if(khenshin.isShowBrowserBar()) {
            // The bankDomain, bankPath and bankProtocol views exist only when this browser bar is
            // inflated. urlUpdated writes to them only when the browser bar is enabled.
            toolbar.addView(LayoutInflater.from(this).inflate(R.layout.browser_bar, null), new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));

        }else{
            toolbar.addView(LayoutInflater.from(this).inflate(R.layout.khenshin_toolbar_title, null), new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        }

        // task must be set before setAcceptTermsVisibility, showTechnologyInside and
        // setupPaymentHeader run, because all three read it.
        task = khenshin.currentTask;

        // Show bank browser bar if activated
        bankDomain = (TextView) findViewById(R.id.bankDomain);
        bankPath = (TextView) findViewById(R.id.bankPath);
        bankProtocol = (TextView) findViewById(R.id.bankProtocol);

        acceptTermsView = (TextView) findViewById(R.id.acceptTermsView);
        setAcceptTermsVisibility();
        showTechnologyInside();

        // Style 0 has no button here. KabutoFormActivity instead adds a continue item to the
        // options menu for that style.
        if (khenshin.getContinueButtonStyle() == 1) {
            inFormButton = (Button) findViewById(R.id.nextButton);
            inFormButton.setVisibility(View.VISIBLE);
            inFormButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        } else if (khenshin.getContinueButtonStyle() == 2) {
            lowerBarButton = (Button) findViewById(R.id.lowerBarButton);
            lowerBarButton.setVisibility(View.VISIBLE);
            lowerBarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }

        setupPaymentHeader(task);

        remeberValues = (CheckBox) findViewById(R.id.remeberValues);
        remeberValues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clickedView) {
                // Ask for the device credentials before remembering values
                if (((CheckBox) clickedView).isChecked()) {
                    // On Android M and later, when reauthentication is required, checking the box
                    // asks for the device credential. The answer arrives in onActivityResult under
                    // request code UNLOCK_SCREEN_REQUEST_CODE. With no secure lock screen the intent is null, so the box
                    // is unchecked and reauthentication stays required.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && khenshin.shouldReauthenticate()) {
                        KeyguardManager km = getSystemService(KeyguardManager.class);
                        Intent intent = km.createConfirmDeviceCredentialIntent(getString(R.string.unlockDeviceTitle), getString(R.string.unlockDeviceMessage));
                        if (intent != null) {
                            startActivityForResult(intent, KhenshinConstants.UNLOCK_SCREEN_REQUEST_CODE);
                        } else {
                            khenshin.setShouldReauthenticate(true);
                            remeberValues.setChecked(false);
                        }
                    }
                }
            }
        });

        // Set in code, so the click listener above does not fire and no credential prompt appears
        // for the initial state.
        remeberValues.setChecked(khenshin.hasStoredCredentials(task.externalId));

        formBody = (ScrollView) findViewById(R.id.formBody);
        rootView = findViewById(R.id.rootView);

        //Setting Color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && task.primaryColor != null &&
                !task.primaryColor.isEmpty()) {
            try {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                LinearLayout formContent = (LinearLayout) findViewById(R.id.formContent);
                formContent.setMinimumHeight(displaymetrics.heightPixels - (int) (1.8 * getActionBarHeight()));

                formBody.setBackground(new ColorDrawable(Color.parseColor(task.primaryColor)));

            } catch (IllegalArgumentException ignored) {
            }
        }

        keyboardView = (KhenshinKeyboardView) findViewById(R.id.rutkeyboardview);
        // Receives lowerBarButton, which is null unless the continue button style is 2.
        rutKeyboard = new KhenshinKeyboard(this, keyboardView, R.xml.rutkeyboard, khenshin, 0, lowerBarButton, formBody);

        // Progress status
        progressStatus = findViewById(R.id.progress_status);
        progressStatusMessage = (TextView) findViewById(R.id.progress_status_message);

        messagesTable = (TableLayout) findViewById(R.id.messagesTable);
        formTable = findViewById(R.id.formTable);

        // Fills the browser bar from the URL that is current when the form opens. Later changes
        // arrive through urlUpdated.
        urlUpdated(khenshin.getKabuto().getCurrentUrl());
    }

    /**
     * Opens the task's contract in a modal web view.
     */
    public synchronized void showTerms(View view) {
        khenshin.openModalWebview(task.contract);
    }

    public abstract void next();

    public void urlUpdated(String url) {
        if (khenshin.isShowBrowserBar() && url != null && !url.isEmpty()) {

            String[] chunks = url.split("\\/");

            StringBuilder pathBuilder = new StringBuilder();

            for (int i = 3; i < chunks.length; i++) pathBuilder.append("/").append(chunks[i]);
            // A scheme that does not start with https, in any letter case, is shown as "http" with
            // no lock drawable.
            if (chunks[0].toLowerCase(Locale.ENGLISH).startsWith(HTTPS)) {
                bankProtocol.setText(HTTPS);
                bankProtocol.setTextColor(getResources().getColor(R.color.secure));
                bankProtocol.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secure_url, 0, 0, 0);
            } else {
                bankProtocol.setText(HTTP);
                bankProtocol.setTextColor(getResources().getColor(R.color.primary_dark_material_dark));
                bankProtocol.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // A URL with fewer than three chunks leaves the previous domain text unchanged, while
            // the path is still overwritten with an empty string.
            if (chunks.length > 2) bankDomain.setText(chunks[2]);
            bankPath.setText(pathBuilder.toString());
        }
    }

    private void setAcceptTermsVisibility() {
        // The terms line is shown only for a non-empty contract. Its text is an HTML string
        // resource rendered with Html.fromHtml.
        if (task != null && task.contract != null && !task.contract.isEmpty()) {
            LogWrapper.i(TAG, "SHOWING ACCEPT TERMS");

            acceptTermsView.setVisibility(View.VISIBLE);
            acceptTermsView.setText(Html.fromHtml(getString(R.string.acceptTermsText)));
        } else {
            LogWrapper.i(TAG, "HIDING ACCEPT TERMS");

            acceptTermsView.setVisibility(View.GONE);
        }
    }

    private void showTechnologyInside() {
        ImageView iv = (ImageView) findViewById(R.id.technologyInside);
        if (iv != null) {
            AsyncRemoteImageViewLoader.downloadSimpleImage(this, iv, task.technologyInsideURL);
        }
    }

    /**
     * The action bar's height is 0 until it has been laid out. In that case the method falls back
     * to the theme's actionBarSize converted to pixels, and it returns 0 if that attribute does
     * not resolve either.
     */
    private int getActionBarHeight() {
        int actionBarHeight = getSupportActionBar().getHeight();

        if (actionBarHeight != 0) {
            return actionBarHeight;
        }

        final TypedValue tv = new TypedValue();

        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    @Override
    public KhenshinKeyboard getKhenshinKeyboard() {
        return rutKeyboard;
    }

    /**
     * Hides the form, the messages and the terms so that only the progress view and its message
     * remain visible.
     */
    public void showProgressMessage(String progressMessage) {
        progressStatusMessage.setText(progressMessage);
        formTable.setVisibility(View.GONE);
        messagesTable.setVisibility(View.GONE);
        acceptTermsView.setVisibility(View.GONE);
        progressStatus.setVisibility(View.VISIBLE);
    }

    /**
     * The terms view goes back through setAcceptTermsVisibility, so it stays hidden when the task
     * has no contract.
     */
    void hideProgressMessage() {
        progressStatus.setVisibility(View.GONE);
        formTable.setVisibility(View.VISIBLE);
        messagesTable.setVisibility(View.VISIBLE);
        setAcceptTermsVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation icon asks for confirmation before stopping. The R.id.next menu item
        // submits the form through next.
        if (item.getItemId() == android.R.id.home) {
            askStop();
            return true;
        }
        if (item.getItemId() == R.id.next) {
            next();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a confirmation dialog. Only the positive button calls stopPayment, while the negative
     * button just dismisses the dialog.
     */
    private void askStop() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setPositiveButton(R.string.stopPayment, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopPayment();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.stopPaymentNoThanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialogBuilder.setMessage(R.string.stopPaymentQuestion);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    abstract void stopPayment();

    /**
     * The back button never leaves the form directly; it always goes through the stop
     * confirmation.
     */
    @Override
    public void onBackPressed() {
        askStop();
    }

    /**
     * Any result other than an OK for request UNLOCK_SCREEN_REQUEST_CODE requires reauthentication again and unchecks
     * the box.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == KhenshinConstants.UNLOCK_SCREEN_REQUEST_CODE && resultCode == RESULT_OK) {
            khenshin.setShouldReauthenticate(false);
        } else {
            khenshin.setShouldReauthenticate(true);
            remeberValues.setChecked(false);
        }
    }

    /**
     * Synchronized because it lazily creates the map. Cells are stored by their getCellId value.
     */
    public synchronized void putCell(AbstractCell cell) {
        if (cells == null) cells = new HashMap<>();
        cells.put(cell.getCellId(), cell);
    }
}
