/*
 * Renders a form described by a Response from the launch intent and submits it. onCreate runs
 * preCreate, then adds the title, message and warning, shows any error as a toast, and builds one
 * cell fragment per Field according to its type. next validates the cells registered in the cells
 * map and copies their values back into the Response fields. It then stores or removes remembered
 * credentials, shows a progress message and passes the Response to Kabuto to continue. A
 * formSubmitted flag stops a second submission, and onSaveInstanceState marks the form as built so
 * recreation does not add the cells again.
 */
package com.torsania.khenshin.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.kabuto.Kabuto;
import com.torsania.khenshin.kabuto.kikaijuDTO.Field;
import com.torsania.khenshin.kabuto.kikaijuDTO.Option;
import com.torsania.khenshin.kabuto.kikaijuDTO.Response;
import com.torsania.khenshin.widgets.AbstractCell;
import com.torsania.khenshin.widgets.CoordinatesCell;
import com.torsania.khenshin.widgets.CreditCardCell;
import com.torsania.khenshin.widgets.MapSelectCell;
import com.torsania.khenshin.widgets.NumberCell;
import com.torsania.khenshin.widgets.RutCell;
import com.torsania.khenshin.widgets.TextCell;
import com.torsania.khenshin.widgets.WebpayCreditCardCell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the view for a Kabuto form
 */

public class KabutoFormActivity extends FormActivity {

    private final String TAG = KabutoFormActivity.class.getSimpleName();
    private Response response;
    /**
     * Set only after every cell passes validation. A failed attempt leaves it false so the user
     * can retry.
     */
    private boolean formSubmitted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the views are used below, because preCreate assigns them.
        preCreate();

        response = (Response) getIntent().getSerializableExtra(Kabuto.EXTRA_RESPONSE);

        // Makes formTable and messagesTable visible and hides the progress view.
        hideProgressMessage();

        setFormTitle(response.form.title);
        setFormMessage(response.form.message);
        setFormWarning(response.form.warning);
        setFormError(response.form.error);
        
        // On recreation the fragment manager restores the cell fragments itself, so building them
        // again would duplicate every cell.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("formSetup", false))
            setFormFields(response.form.fields);

        // Orders the views so the keyboard draws above the form body and the lower bar button, if
        // present, draws above both.
        formBody.bringToFront();
        keyboardView.bringToFront();
        if (lowerBarButton != null) lowerBarButton.bringToFront();
        rootView.requestLayout();
        rootView.invalidate();
    }

    private void setFormFields(List<Field> fields) {
        for (int i = 0; i < fields.size(); i++) {
            AbstractCell cell;
            final Field field = fields.get(i);
            // An unknown type falls through to a plain TextCell. "creditcard" and
            // "wepaycreditcard" get no label or length limits.
            switch (field.type) {
                case "rut":
                    cell = new RutCell();
                    if (field.label != null && !field.label.isEmpty()) {
                        ((RutCell) cell).setLabel(field.label);
                    }
                    ((RutCell) cell).setMaxLength(field.maxLength);
                    ((RutCell) cell).setMinLength(field.minLength);
                    break;
                case "number":
                    cell = new NumberCell();
                    if (field.label != null && !field.label.isEmpty()) {
                        ((NumberCell) cell).setLabel(field.label);
                    }
                    ((NumberCell) cell).setMaxLength(field.maxLength);
                    ((NumberCell) cell).setMinLength(field.minLength);
                    break;
                case "select":
                    cell = new MapSelectCell();
                    HashMap<String, String> options = new HashMap<>();
                    // Keyed by option value, so two options with the same value keep only the last
                    // label. HashMap does not keep the options' order.
                    for (Option option : field.options) {
                        options.put(option.value, option.label);
                    }
                    ((MapSelectCell) cell).setOptionLabels(options);
                    if (field.label != null && !field.label.isEmpty()) {
                        ((MapSelectCell) cell).setLabel(field.label);
                    }
                    break;
                case "email":
                    cell = new TextCell();
                    if (!Util.isEmpty(field.label)) {
                        ((TextCell) cell).setLabel(field.label);
                    }
                    ((TextCell) cell).setMaxLength(field.maxLength);
                    ((TextCell) cell).setMinLength(field.minLength);
                    ((TextCell) cell).setEmail(true);
                    break;
                case "coordinates":
                    cell = new CoordinatesCell();
                    if (field.labels != null) {
                        ((CoordinatesCell) cell).setLabels(field.labels);
                    }
                    ((CoordinatesCell) cell).setMaxLength(field.maxLength);
                    ((CoordinatesCell) cell).setMinLength(field.minLength);
                    break;
                case "creditcard":
                    cell = new CreditCardCell();
                    break;
                case "wepaycreditcard":
                    cell = new WebpayCreditCardCell();
                    break;
                default:
                    cell = new TextCell();
                    if (field.label != null && !field.label.isEmpty()) {
                        ((TextCell) cell).setLabel(field.label);
                    }
                    ((TextCell) cell).setMaxLength(field.maxLength);
                    ((TextCell) cell).setMinLength(field.minLength);
            }
            cell.setCellId(field.id);
            cell.setSecure(field.secure);
            // Only the final field is marked last. For example, with 3 fields only index 2 gets
            // true.
            cell.setLast(i == fields.size() - 1);
            cell.setFocused(field.focused);
            cell.setScrollView(formBody);

            // Prefills a field only when the form allows remembering, storing is enabled, the form
            // carries no error and the field itself is marked remember. task.persistantValues
            // takes precedence; otherwise the first value of a matching, non-empty global
            // parameter is used.
            if (response.form.rememberValues && khenshin.getStoreCredentials() && (response.form.error == null || response.form.error.isEmpty()) && field.remember) {
                if (task.persistantValues.get(field.id) != null)
                    cell.setSavedValue(task.persistantValues.get(field.id));
                else {
                    if (khenshin.getGlobalParameters().containsKey(field.id) && khenshin.getGlobalParameters().get(field.id).length > 0)
                        cell.setSavedValue(khenshin.getGlobalParameters().get(field.id)[0]);
                }
            }

            // Each cell is added in its own committed transaction, so cells are added to formTable
            // in field order.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.formTable, cell);
            ft.commit();
        }

        formTable.setVisibility(View.VISIBLE);

        // Setting the asked flag here keeps the checkbox hidden on later forms for as long as that
        // flag stays set.
        if (response.form.rememberValues && !khenshin.isSaveCredentialsAsked() && khenshin.getStoreCredentials()) {
            khenshin.setSaveCredentialsAsked(true);
            remeberValues.setVisibility(View.VISIBLE);
        }
    }

    private void setFormTitle(String title) {
        TextView textView = (TextView) getLayoutInflater().inflate(R.layout.form_title, messagesTable, false);
        textView.setText(title);

        messagesTable.addView(textView);
    }

    private void setFormWarning(String warning) {
        if (warning != null && !warning.isEmpty()) {
            View view = getLayoutInflater().inflate(R.layout.info_message, messagesTable, false);
            TextView infoMessage = (TextView) view.findViewById(R.id.infoMessage);
            infoMessage.setText(warning);

            messagesTable.addView(view);
        }
    }

    private void setFormMessage(String message) {
        if (message != null && !message.isEmpty()) {
            View view = getLayoutInflater().inflate(R.layout.info_message, messagesTable, false);
            TextView infoMessage = (TextView) view.findViewById(R.id.infoMessage);
            infoMessage.setText(message);

            messagesTable.addView(view);
        }
    }

    private void setFormError(String error) {
        if (error != null && !error.isEmpty()) {
            khenshin.upperToast(error);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Read back in onCreate to skip setFormFields after recreation.
        savedInstanceState.putBoolean("formSetup", true);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public synchronized void next() {
        // Ignores repeated taps and repeated menu presses once a submission has started.
        if (formSubmitted) return;

        Map<String, String[]> formValues = new HashMap<>();

        if (cells != null) {
            // Cells are checked in HashMap order, so the first error found is not necessarily the
            // topmost one. Values of cells checked before the failing one have already been
            // written into the Response fields.
            for (String id : cells.keySet()) {
                String validationError = cells.get(id).validationError();
                if (validationError == null) {
                    setFormValue(id, cells.get(id).getValue());
                    formValues.put(id, cells.get(id).getValue());
                } else {
                    khenshin.upperToast(validationError);
                    cells.get(id).requestFocus();
                    return;
                }
            }
        }

        formSubmitted = true;

        if (inFormButton != null) inFormButton.setVisibility(View.GONE);
        if (lowerBarButton != null) lowerBarButton.setVisibility(View.GONE);

        // Credentials change only on forms that allow remembering. An unchecked box deletes any
        // values stored under the task's externalId.
        if (response.form.rememberValues) {
            if (remeberValues.isChecked()) {
                khenshin.addCredentials(task.externalId, formValues);
            } else {
                khenshin.removeStoredCredentials(task.externalId);
            }
        }

        khenshin.setWaitingForInput(false);

        // Falls back to the generic pleaseWait string when the form supplies no progress message.
        if (response.form.progressMessage != null && !response.form.progressMessage.isEmpty())
            khenshin.showProgressMessage(response.form.progressMessage);
        else
            khenshin.showProgressMessage(getResources().getString(R.string.pleaseWait));

        khenshin.getKabuto().checkNotifyPreAuthorizationAndContinue(response);
    }

    /**
     * A single value goes to field.value, and any other count, including an empty array, goes to
     * field.values. Every field whose id matches is updated.
     */
    private void setFormValue(String id, String[] values) {
        for (final Field field : response.form.fields) {
            if (field.id.equals(id)) {

                if (values.length == 1) field.value = values[0];
                else field.values = values;

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Style 0 shows a continue action. Any other style adds an empty, always-shown R.id.none
        // item.
        if (khenshin.getContinueButtonStyle() == 0) {
            MenuItem item = menu.add(Menu.NONE, R.id.next, Menu.NONE, R.string.khenshinContinue);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem item = menu.add(Menu.NONE, R.id.none, Menu.NONE, "");
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public void stopPayment() {
        // Both paths return RESULT_CANCELED. Once a conciliation request has been sent, the host
        // app gets returnUrl instead of cancelUrl.
        if (khenshin.isRequestForConciliationSent()) {
            goToHostApp(task.returnUrl, RESULT_CANCELED);
        } else {
            goToHostApp(task.cancelUrl, RESULT_CANCELED);
        }
    }

}
