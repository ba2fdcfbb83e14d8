/*
 * Collects the bank and payer email that a payment lacks before its automaton can start. onCreate
 * reads the Payment from the intent, pre-fills the email and the default bank, and shows a
 * continue control chosen by khenshin's continue-button style. openBankPicker lets the user change
 * the bank through a single-choice dialog. next sends the chosen bank id and email to the update
 * API, keeps the earlier return and cancel URLs, and starts the automaton. selectedBankId and
 * formSubmitted carry state between these methods, and goBack cancels to the host app with the
 * payment's cancel URL when there is one.
 */
package com.torsania.khenshin.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.domain.ApiCallBack;
import com.torsania.khenshin.domain.Bank;
import com.torsania.khenshin.domain.Payment;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Response;

public class UpdatePaymentActivity extends KhenshinActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = UpdatePaymentActivity.class.getSimpleName();
    private EditText bankPicker;
    private TextView bankMessage;
    private EditText payerEmail;
    private Payment payment;
    /**
     * -1 means no bank chosen; next rejects any value below zero.
     */
    private int selectedBankId = -1;
    /**
     * Set once next passes validation and never cleared, so repeated taps send only one update
     * request.
     */
    private boolean formSubmitted = false;

    /**
     * Names are added in list order, and the bank whose id equals selectedBankId is preselected.
     * With no match, such as the initial -1, index 0 is highlighted, but no bank is set until the
     * user taps one.
     */
    public void openBankPicker(View view) {
        if (payment.getBanks() == null) {
            return;
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        List<String> bankNames = new LinkedList<>();
        int selected = 0;
        for (int i = 0; i < payment.getBanks().size(); i++) {
            bankNames.add(payment.getBanks().get(i).getName());
            if (payment.getBanks().get(i).getId().equals(selectedBankId)) {
                selected = i;
            }
        }

        adb.setSingleChoiceItems(bankNames.toArray(new String[0]), selected, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Index i maps to the same position in getBanks because the names were added in
                // that order.
                UpdatePaymentActivity.this.setBank(payment.getBanks().get(i));
                LogWrapper.d(TAG, "openBankPicker dismissing");
                dialogInterface.dismiss();
            }
        });

        // Cancel closes the dialog and leaves the current selection unchanged.
        adb.setNegativeButton(getString(R.string.cancel), null);
        adb.setTitle(getString(R.string.posBankSelectMessage));
        adb.show();
    }

    /**
     * Expects a non-null message. Whitespace-only text such as "  " trims to empty and hides
     * bankMessage.
     */
    private void setBank(Bank bank) {
        selectedBankId = bank.getId();
        String message = bank.getMessage();
        bankPicker.setText(bank.getName());
        if (!message.trim().equals("")) {
            bankMessage.setText(message);
            bankMessage.setVisibility(View.VISIBLE);
        } else {
            bankMessage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_payment);
        khenshin.pleaseWait();
        // The payment extra is required, because the following lines dereference it without a
        // check.
        payment = (Payment) getExtraSerializable(KhenshinConstants.EXTRA_PAYMENT);
        LogWrapper.d(TAG, "Automaton not ready, need bank and email");

        bankPicker = (EditText) findViewById(R.id.posBankPicker);
        bankMessage = (TextView) findViewById(R.id.posBankMessage);
        payerEmail = (EditText) findViewById(R.id.payer_email);

        // Email source in order: the payment's own email, then a device account if GET_ACCOUNTS is
        // granted, otherwise a permission request. Request code PERMISSIONS_GET_ACCOUNTS_FOR_UPDATE_PAYMENT must match
        // onPermissionsGranted.
        if (!Util.isEmpty(payment.getEmail())) {
            payerEmail.setText(payment.getEmail());
        } else if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            setDefaultPayerEmail();
        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(this, getString(R.string.get_accounts_email_rationale), R.string.okLabel, R.string.cancel, KhenshinConstants.PERMISSIONS_GET_ACCOUNTS_FOR_UPDATE_PAYMENT,
                    Manifest.permission.GET_ACCOUNTS);
        }

        // Moves the caret to the end of whatever email has been filled so far.
        payerEmail.setSelection(payerEmail.getText().length());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        // This is the value that next stores through khenshin.setDefaultBankId, so a bank picked
        // before is preselected here.
        int defaultBankId = khenshin.getDefaultBankId();
        ab.setTitle(R.string.posBankSelectMessage);
        setDefaultBankId(defaultBankId);
        setupPaymentHeader(payment);

        // continue button style: 1 upper button, 2 lower bar button, 0 action bar item
        if (khenshin.getContinueButtonStyle() == 1) {
            Button continueButton = (Button) findViewById(R.id.nextButton);
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    next();
                }
            });
        } else if (khenshin.getContinueButtonStyle() == 2) {
            Button continueButton = (Button) findViewById(R.id.lowerBarButton);
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    next();
                }
            });
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Both the request code and the granted permission must match; any other grant is ignored.
        if (requestCode == KhenshinConstants.PERMISSIONS_GET_ACCOUNTS_FOR_UPDATE_PAYMENT && perms.contains(Manifest.permission.GET_ACCOUNTS)) {
            setDefaultPayerEmail();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The first account whose name matches EMAIL_ADDRESS wins. If none matches, the field is left
     * unchanged.
     */
    private void setDefaultPayerEmail() {
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                payerEmail.setText(account.name);
                return;
            }
        }
    }

    /**
     * With no banks or no id match, selectedBankId stays -1 and the user must pick a bank before
     * next proceeds.
     */
    private void setDefaultBankId(int defaultBankId) {
        if (payment.getBanks() == null) {
            return;
        }
        for (Bank bank : payment.getBanks()) {
            if (bank.getId().equals(defaultBankId)) {
                setBank(bank);
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Style 0 adds an action-bar item with id R.id.next, which onOptionsItemSelected routes to
        // next.
        if (khenshin.getContinueButtonStyle() == 0) {
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, R.id.next,
                            Menu.NONE, R.string.khenshinContinue), MenuItemCompat.SHOW_AS_ACTION_ALWAYS
            );
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.next) {
            next();
            return true;
        }
        // The Up button and the back key both go through goBack.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Checks run in this order: already submitted, then no bank chosen (which shows a toast). Only
     * then is the form marked submitted.
     */
    private void next() {
        if (formSubmitted) {
            return;
        }
        if (selectedBankId < 0) {
            khenshin.toast(getString(R.string.pleaseSelectBank));
            return;
        }
        formSubmitted = true;
        khenshin.setDefaultBankId(selectedBankId);

        // These URLs are captured before the call because the response replaces payment. Writing
        // them back means any return or cancel URL in the response is dropped in favour of the
        // earlier ones.
        final String currentReturnUrl = payment.getUrls().getReturn();
        final String currentCancelUrl = payment.getUrls().getCancel();

        // The bank id is sent as a string, for example 7 becomes "7".
        khenshin.automatonApi.updatePayment(payment.getPaymentId(), selectedBankId+"", payerEmail.getText().toString()).enqueue(new ApiCallBack<Payment>(khenshin) {
            @Override
            public void onSuccessReponse(Call<Payment> call, Response<Payment> response) {

                payment = response.body();
                payment.getUrls().setReturn(currentReturnUrl);
                payment.getUrls().setCancel(currentCancelUrl);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                khenshin.fetchAndStartAutomaton(payment);
            }
        });
    }

    /**
     * Uses the cancel URL only when a payment exists and the URL is non-empty. Clearing payment
     * makes any later goBack take the first branch.
     */
    private void goBack() {
        if (payment == null || Util.isEmpty(payment.getUrls().getCancel())) {
            goToHostApp(null, RESULT_CANCELED);
        } else {
            String url = payment.getUrls().getCancel();
            payment = null;
            goToHostApp(url, RESULT_CANCELED);
        }
    }

}
