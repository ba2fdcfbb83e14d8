/*
 * Entry screen of a payment. It shows a progress layout, may ask the user to confirm the device
 * credential, then picks how to start the automaton from the launching intent. continuePayment
 * checks payment id, automaton request id, fingerprint and automaton id in that order and acts on
 * the first one present; if none is present it cancels back to the host app. A payment id leads to
 * an API fetch whose result goes to the browser, to UpdatePaymentActivity, or straight into the
 * automaton. The reauthentication flag on the shared Khenshin is set before continuePayment runs.
 */
package com.torsania.khenshin.activities;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;
import android.webkit.WebView;

import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.domain.ApiCallBack;
import com.torsania.khenshin.domain.Payment;

import retrofit2.Call;
import retrofit2.Response;

public class StartPaymentActivity extends KhenshinActivity {

    private static final String TAG = StartPaymentActivity.class.getSimpleName();
    /**
     * Set only in the startPaymentById success callback.
     */
    private Payment payment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress);

        ActionBar ab = getSupportActionBar();
        // The theme must supply an action bar; otherwise the following calls fail.
        assert ab != null;
        ab.setHomeButtonEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowTitleEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This platform switch is process-wide and has to be enabled before any WebView is
            // created, which is why it runs here before the automaton starts.
            WebView.enableSlowWholeDocumentDraw();
        }

        khenshin.pleaseWait();
        startUnlockScreen();
    }

    /**
     * On Android M and later, with stored credentials, the device credential is confirmed first. A
     * null intent, meaning no secure lock screen, falls through. Request code UNLOCK_SCREEN_REQUEST_CODE must match
     * onActivityResult.
     */
    private void startUnlockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (khenshin.hasStoredCredentials()) {
                KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.unlockDeviceTitle), getString(R.string.unlockDeviceMessage));
                if (intent != null) {
                    startActivityForResult(intent, KhenshinConstants.UNLOCK_SCREEN_REQUEST_CODE);
                    return;
                }
            }
        }
        // Reached when no credential screen was shown: the device is older than M, there are no
        // stored credentials, or there is no secure lock screen.
        khenshin.setShouldReauthenticate(true); /* -- Authentication Required -- */
        continuePayment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are ignored. Any result other than RESULT_OK, such as the user
        // backing out, still continues the payment, but with reauthentication required.
        if (requestCode == KhenshinConstants.UNLOCK_SCREEN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                khenshin.setShouldReauthenticate(false); /* -- Authentication is not required anymore -- */
            } else {
                khenshin.setShouldReauthenticate(true); /* -- Authentication Required -- */
            }
            continuePayment();
        }
    }

    private void continuePayment() {
        khenshin.pleaseWait();

        LogWrapper.d(TAG, "CONTINUING PAYMENT");
        // if start by paymentId
        String paymentId = getExtraString(KhenshinConstants.EXTRA_PAYMENT_ID);
        if (paymentId != null) {
            // got from application!

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The force-update flag defaults to false when the extra is missing.
            startPaymentById(paymentId, getExtraBoolean(KhenshinConstants.EXTRA_FORCE_UPDATE_PAYMENT, false));
            return;
        }

        // if start by automatonRequestId
        String automatonRequestId = getExtraString(KhenshinConstants.EXTRA_AUTOMATON_REQUEST_ID);
        if (automatonRequestId != null) {
            // got from application!
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            khenshin.fetchAndStartAutomatonByAutomatonRequestId(automatonRequestId);
            return;
        }

        String fingerprint = getExtraString(KhenshinConstants.EXTRA_FINGERPRINT);
        if (fingerprint != null) {
            // got from application!
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            khenshin.fetchAndStartAutomatonByFingerprint(fingerprint);
            return;
        }

        String automatonId = getExtraString(KhenshinConstants.EXTRA_AUTOMATON_ID);
        if (automatonId != null) {
            // got from application!
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The parameters bundle is null when that extra is absent.
            khenshin.fetchAndStartAutomaton(automatonId, getExtraBundle(KhenshinConstants.EXTRA_AUTOMATON_PARAMETERS));
            return;
        }

        // No payment, something went wrong
        goToHostApp(null, RESULT_CANCELED);
    }

    /**
     * Fetches the payment asynchronously. The success callback stores it and then takes one of
     * three exits: browser redirect, update screen, or automaton start.
     */
    private void startPaymentById(String paymentId, final boolean forceUpdatePayment) {
        khenshin.automatonApi.payment(paymentId).enqueue(new ApiCallBack<Payment>(khenshin) {
            @Override
            public void onSuccessReponse(Call<Payment> call, Response<Payment> response) {
                payment = response.body();
                // When redirecting, the activity finishes without calling setResult, so the caller
                // sees the platform default result.
                if (khenshin.redirectToBrowser(payment)) {
                    finish();
                    return;
                }
                // Example: with bankId set and email empty, and no force flag, the update screen
                // still opens.
                if (forceUpdatePayment || Util.isEmpty(payment.getBankId()) || Util.isEmpty(payment.getEmail())) {
                    // if forced or bank or email is not provided
                    // ask for them first
                    Intent intent = new Intent(StartPaymentActivity.this, UpdatePaymentActivity.class);
                    intent.putExtra(KhenshinConstants.EXTRA_PAYMENT, payment);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // Forwards the host app's pending result request to UpdatePaymentActivity, so
                    // its setResult reaches the original caller. That is why this activity
                    // finishes right after.
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish();
                    return;
                }

                LogWrapper.d(TAG, "Automaton ready");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                khenshin.fetchAndStartAutomaton(payment);
            }
        });
    }


    /**
     * Back is ignored, so the user cannot cancel while the payment is being loaded.
     */
    @Override
    public void onBackPressed() {
        // nothing..
    }

}
