/*
 * Runs one interactive form step of an automaton. It shows the step's messages, builds the input
 * fields and hosts the automaton's web view behind the form. onCreate looks up the FormAction
 * named in the intent extras and fills the messages table. It then adds the fields one by one and
 * finally puts the form in front of the browser. Messages that need page data are filled by a
 * chain of asynchronous JavaScript calls, and field cells are added by a chain of UI-thread
 * fragment transactions. next() validates every cell, stores or clears remembered credentials and
 * hands the values to the action, at most once per activity instance.
 */
package com.torsania.khenshin.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.automaton.NetworkTester;
import com.torsania.khenshin.automaton.action.FormAction;
import com.torsania.khenshin.automaton.dto.DataDTO;
import com.torsania.khenshin.automaton.dto.FieldsDTO;
import com.torsania.khenshin.automaton.dto.FormFieldDTO;
import com.torsania.khenshin.widgets.AbstractCell;
import com.torsania.khenshin.widgets.KhenshinKeyboardActivity;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

/**
 * Activity for interactive steps
 */
public class AutomataFormActivity extends FormActivity implements KhenshinKeyboardActivity
{
    private static final String TAG = AutomataFormActivity.class.getSimpleName();
    private LinearLayout webviewHolder;
    private Automaton automaton;
    /**
     * Resolved from the automaton by the action name extra; it stays null when onCreate sends the
     * user back to the host app.
     */
    private FormAction action;

    private View webviewScroller;
    private ProgressBar progressBar;
    /**
     * Starts true so the toggleBrowser call at the end of onCreate puts the form, not the web
     * view, in front.
     */
    private boolean browserVisible = true;

    /**
     * Set once next() passes validation and the network check, so later taps on continue are
     * ignored.
     */
    private boolean formSubmitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Turn progress indicator ON:
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because it supplies the task read on the next line.
        preCreate();

        automaton = task.automaton;
        String actionName = (String) getExtraSerializable(KhenshinConstants.EXTRA_ACTION_NAME);
        progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);

        // Without an automaton or a matching action there is nothing to show, so control returns
        // to the host with RESULT_CANCELED and no URL.
        if(automaton == null || automaton.getAction(actionName) == null) {
            LogWrapper.i(TAG, "no automaton going home");
            goToHostApp(null, RESULT_CANCELED);
        }
        else {
            LogWrapper.i(TAG, "automaton ok");
            action = (FormAction) automaton.getAction(actionName);

            messagesTable.removeAllViews();
            hideProgressMessage();
            setTitle();
            setWarningMessage();
            setInfo();
            setErrorMessage();

            // After recreation the saved flag skips rebuilding the fields, since the fragments
            // added by addFormField are restored by the fragment manager.
            if (savedInstanceState == null || (!savedInstanceState.getBoolean("formSetup", false))) {
                setFormFields();
            }

            webviewHolder = (LinearLayout) findViewById(R.id.webviewHolder);
            // Cleared before adding because the same WebView instance is reused across activity
            // instances, and a view can have only one parent.
            webviewHolder.removeAllViews();

            webviewHolder.addView(automaton.webClient.getWebView());

            webviewScroller = findViewById(R.id.webviewScroller);

            toggleBrowser();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (automaton != null) {
            // Guarded because onCreate may have left the activity without an automaton.
            urlUpdated(automaton.webClient.getUrl());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LogWrapper.i(TAG, "onPause");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        LogWrapper.i(TAG, "onSaveInstanceState");
        // Read back in onCreate to decide whether the form fields still need to be created.
        savedInstanceState.putBoolean("formSetup", true);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void setTitle() {
        // Adds a title view only for a non-null, non-empty title.
        if (action.getForm().getMessages() != null
            && action.getForm().getMessages().getTitle() != null
            && action.getForm().getMessages().getTitle().length() > 0) {
            TextView titleView = (TextView) getLayoutInflater().inflate(R.layout.form_title, messagesTable, false);
            titleView.setText(action.getForm().getMessages().getTitle());
            messagesTable.addView(titleView);
        }
    }

    private void setWarningMessage() {
        // Shows the action parameters' warning using the same layout as info messages.
        if (action.getParameters() != null && action.getParameters().hasWarning()) {
            View view = getLayoutInflater().inflate(R.layout.info_message, messagesTable, false);
            TextView message = ((TextView) view.findViewById(R.id.infoMessage));
            message.setText(action.getParameters().getWarning());
            messagesTable.addView(view);
        }
    }

    private void setInfo() {
        if (action.getForm().getMessages() != null
            && action.getForm().getMessages().getInfo() != null
            && action.getForm().getMessages().getInfo().length() > 0) {

            // With info data, the info text is treated as a format string whose arguments are read
            // from the page; otherwise it is shown as plain text.
            if (action.getForm().getMessages().getInfoData() != null
                && action.getForm().getMessages().getInfoData().size() > 0) {
                fillInfoMessage(
                        action.getForm().getMessages().getInfo(),
                        new String[action.getForm().getMessages().getInfoData().size()],
                        action.getForm().getMessages().getInfoData().listIterator()
                );
            } else { // No data
                View view = getLayoutInflater().inflate(R.layout.info_message, messagesTable, false);
                TextView message = ((TextView) view.findViewById(R.id.infoMessage));
                message.setText(action.getForm().getMessages().getInfo());
                messagesTable.addView(view);
            }
        }
    }

    /**
     * Consumes the iterator one DataDTO at a time, using recursion through the JavaScript
     * callback. Each value is stored at the item's list index, so values keep list order even
     * though they arrive asynchronously. When the iterator is exhausted, message is formatted with
     * all the values. For example, "Balance %s of %s" with two items becomes the two page strings
     * in order. An item with neither selector nor code leaves a null, which %s prints as "null".
     */
    private void fillInfoMessage(final String message, final String[] values, final ListIterator<DataDTO> dataIterator) {
        if (dataIterator.hasNext()) {
            final int index = dataIterator.nextIndex();
            DataDTO data = dataIterator.next();

            String code;
            // A selector, with an optional frame, is passed as quoted JavaScript string arguments.
            // Raw code is used only when no selector is set.
            if (data.getSelector() != null && data.getSelector().length() > 0) {
                if (data.getFrame() != null && data.getFrame().length() > 0) {
                    code = String.format("'%s', '%s'", data.getSelector(), data.getFrame());
                } else {
                    code = String.format("'%s'", data.getSelector());
                }
                // Joins the innerHTML of every match. Only the first '&nbsp;' in each item is
                // replaced, because a string pattern in JavaScript replace matches once.
                code = String.format("var label = ''; var items = Khipu.findAll(%s); for (var i = 0; i < items.length; i++) {label += items[i].innerHTML.replace('&nbsp;',' ');}; return label;", code);
            } else if (data.getCode() != null && data.getCode().length() > 0) {
                code = data.getCode();
            } else {
                LogWrapper.w(TAG, "Coordinate without selector or code: " + index);
                values[index] = null;

                // Skipped items continue the chain synchronously, so the remaining items are still
                // read.
                fillInfoMessage(message, values, dataIterator);
                return;
            }

            automaton.webClient.evaluateKhipuJavascript(code, false, new JavaScriptResult(this.getClass().getName()) {
                @Override
                public void onResult() {
                    values[index] = this.getStringResult();
                    fillInfoMessage(message, values, dataIterator);
                }
            });
        } else { // Proper message filling
            // The final callback may arrive off the UI thread, so the view is added through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = getLayoutInflater().inflate(R.layout.info_message, messagesTable, false);
                    TextView messageTextView = ((TextView) view.findViewById(R.id.infoMessage));
                    messageTextView.setText(String.format(message, (Object[])values));
                    messagesTable.addView(view);
                }
            });
        }
    }

    private void setErrorMessage() {
        if (action.getParameters() != null && action.getParameters().hasError()) {
            // Errors are shown as a toast, not added to the messages table.
            khenshin.upperToast(action.getParameters().get("error"));
        }
    }

    private void setFormFields() {
        FieldsDTO fields = action.getForm().getFields();

        if ((fields != null) && (fields.size() > 0)) {
            LogWrapper.i(TAG, "Going to set up " + fields.size() + " fields");
            // Starts the field chain. Each cell is created from the iterator, and addFormField
            // continues with the next one.
            setFormField(fields.listIterator());
        } else {
            LogWrapper.w(TAG, "No fields found! Automaton " + khenshin.currentTask.paymentExternalId);
        }

        // The save-credentials checkbox is offered at most once per khenshin instance, and only
        // when the action allows remembering values and storing credentials is enabled.
        if(action.isRememberValues() && !khenshin.isSaveCredentialsAsked() && khenshin.getStoreCredentials()) {
            khenshin.setSaveCredentialsAsked(true);
            remeberValues.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the iterator is exhausted, the form table is made visible, so it appears only after the
     * last field is added.
     */
    public void setFormField(final ListIterator<FormFieldDTO> iterator) {
        if (iterator.hasNext()) {
            FormFieldDTO field = iterator.next();

            field.createCell(iterator, this);
        } else {
            formTable.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Commits the cell's fragment and then advances the iterator on the UI thread. Fields are
     * therefore added strictly in list order.
     */
    public void addFormField(final AbstractCell cell, final ListIterator<FormFieldDTO> fieldIterator)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.formTable, cell);
                ft.commit();

                LogWrapper.i(TAG, "Added field " + cell.getCellId());
                // Call next field
                setFormField(fieldIterator);
            }
        });
    }

    /**
     * Swaps which layer is on top through bringToFront. requestLayout and invalidate are needed so
     * the changed child order is redrawn.
     */
    public synchronized void toggleBrowser()
    {
        if (browserVisible) {
            formBody.bringToFront();
            keyboardView.bringToFront();
            // Keeps the optional lower continue button above the form.
            if (lowerBarButton != null) lowerBarButton.bringToFront();
            browserVisible = false;
        } else {
            webviewScroller.bringToFront();
            browserVisible = true;
        }

        rootView.requestLayout();
        rootView.invalidate();
    }

    @Override
    public synchronized void next()
    {
        LogWrapper.d(TAG, "next clicked");

        if (formSubmitted) {
            return;
        }

        Map<String, String[]> formValues = new HashMap<String, String[]>();
        if (cells != null)
        {
            // Stops at the first invalid cell, in map iteration order, showing its error and
            // focusing it. Nothing is submitted in that case.
            for (String id : cells.keySet()) {
                String validationError = cells.get(id).validationError();

                if (validationError == null) {
                    formValues.put(id, cells.get(id).getValue());
                } else {
                    khenshin.upperToast(validationError);
                    cells.get(id).requestFocus();
                    return;
                }
            }
        }

        // Checked before setting formSubmitted so the user can retry after connectivity returns.
        if (!NetworkTester.BasicNetworkTest(khenshin))
        {
            khenshin.upperToast(R.string.noInternetConnection);
            return;
        }
        formSubmitted = true;
        remeberValues.setVisibility(View.GONE);

        // When remembering is allowed, a checked box stores the values under the task's external
        // id, and an unchecked box deletes any stored ones.
        if(action.isRememberValues()) {
            if(remeberValues.isChecked()) {
                khenshin.addCredentials(automaton.task.externalId,formValues);
            } else {
                khenshin.removeStoredCredentials(automaton.task.externalId);
            }
        }

        doSendData(formValues);
    }

    private void doSendData(final Map<String,String[]> formValues) {
        LogWrapper.d(TAG, "do send data");

        // The ok path hides both continue buttons before sending, so the form cannot be continued
        // again.
        Runnable okCallbBck = new Runnable() {
            @Override
            public void run() {
                if(inFormButton!=null)
                    inFormButton.setVisibility(View.GONE);
                if(lowerBarButton != null)
                    lowerBarButton.setVisibility(View.GONE);
                action.sendFormData(formValues);
            }
        };

        Runnable errorCallBack = new Runnable() {
            @Override
            public void run() {
                // The error path builds the failure action, aimed at the cancel URL, and runs it
                // at once.
                khenshin.createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError),
                        R.layout.khenshin_process_failure, RESULT_CANCELED, automaton.task.cancelUrl, automaton, action.getParameters(), false).run();
            }
        };

        // Sending happens only through these callbacks, after the pre-transaction check decides
        // between them.
        action.checkAndNotifyPreTransaction(okCallbBck, errorCallBack);
    }

    @Override
    public void stopPayment()
    {
        khenshin.currentTask.automaton.stop();
        khenshin.setRunningAutomaton(false);
        // if the conciliation request was already sent...
        if (khenshin.isRequestForConciliationSent()) {
            goToHostApp(automaton.task.returnUrl, RESULT_CANCELED);
        } else {
            goToHostApp(automaton.task.cancelUrl, RESULT_CANCELED);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean buttonAdded = false;

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_show_how_it_works", false)) {
            MenuItem toggleBrowser = menu.add(Menu.NONE, R.id.toggleBrowser, Menu.NONE, R.string.toggle);
            Drawable d = getResources().getDrawable(R.drawable.ic_toggle_browser);
            d.setColorFilter(getResources().getColor(R.color.khenshin_primary_text), PorterDuff.Mode.MULTIPLY);
            toggleBrowser.setIcon(d);
            MenuItemCompat.setShowAsAction(toggleBrowser, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            buttonAdded = true;
        }
        // Continue-button style 0 places the continue action in the header.
        if(khenshin.getContinueButtonStyle() == 0) { // header
            MenuItem next = menu.add(Menu.NONE, R.id.next, Menu.NONE, R.string.khenshinContinue);
            MenuItemCompat.setShowAsAction(next, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            buttonAdded = true;
        }

        // An empty always-shown item is added when neither button was added, so the menu still
        // holds one action item.
        if(!buttonAdded) {
            MenuItem none = menu.add(Menu.NONE, R.id.none, Menu.NONE, "");
            MenuItemCompat.setShowAsAction(none, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.toggleBrowser){
            toggleBrowser();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setProgressBarProgress(int progress)
    {
        // Maps a 0–100 percentage onto the bar's max. For example, max 10000 and progress 50 gives
        // 5000.
        int progressToPut = (int) (progressBar.getMax() * (progress / 100.0));
        LogWrapper.d(TAG, "PROGRESS IN BAR " + progressBar.getMax() + " -- " + progress + " -- " + progressToPut);

        // A computed value of exactly 100 is shown as an empty bar.
        if (progressToPut == 100) progressToPut = 0;

        progressBar.setProgress(progressToPut);
    }

    public void removeWebView()
    {
        webviewHolder.removeAllViews();
    }
}
