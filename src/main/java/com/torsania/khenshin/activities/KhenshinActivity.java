/*
 * Base activity for the payment screens. onCreate locks portrait orientation and takes the shared
 * Khenshin instance from the application, so subclasses can use it after their super.onCreate
 * call. The getExtra helpers read the launching intent and fall back to null or a given default
 * when the intent, its extras or the key are absent. goToHostApp ends the flow by returning the
 * launching intent, with a URL added, as the activity result. setupPaymentHeader fills whichever
 * header views the current layout has, from either a Task or a Payment.
 */
package com.torsania.khenshin.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsania.khenshin.AsyncRemoteImageViewLoader;
import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinApplication;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Task;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.domain.Currency;
import com.torsania.khenshin.domain.Payment;

import java.io.Serializable;
import java.math.BigDecimal;

public abstract class KhenshinActivity extends AppCompatActivity {
    /**
     * Uses the runtime class, so log lines carry the concrete subclass name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Stays null until onCreate here has run, so subclasses must call super.onCreate before using
     * it.
     */
    public Khenshin khenshin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogWrapper.d(getClass().getName(), "CREATE");
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The cast requires the application class to be KhenshinApplication; any other class
        // throws ClassCastException here.
        khenshin = (Khenshin) ((KhenshinApplication) getApplication()).getKhenshin();
    }

    Serializable getExtraSerializable(String key) {
        if (getIntent() == null) {
            return null;
        }
        Bundle bundle = getIntent().getExtras();
        return (bundle == null ? null : bundle.getSerializable(key));
    }

    int getExtraInt(String key, int def) {
        if (getIntent() == null) {
            return def;
        }
        Bundle bundle = getIntent().getExtras();
        return (bundle == null ? def : bundle.getInt(key, def));
    }

    String getExtraString(String key) {
        if (getIntent() == null) {
            return null;
        }
        Bundle bundle = getIntent().getExtras();
        return (bundle == null ? null : bundle.getString(key));
    }

    Bundle getExtraBundle(String key) {
        if (getIntent() == null) {
            return null;
        }
        Bundle bundle = getIntent().getExtras();
        return (bundle == null ? null : bundle.getBundle(key));
    }


    boolean getExtraBoolean(String key, boolean def) {
        if (getIntent() == null) {
            return def;
        }
        Bundle bundle = getIntent().getExtras();
        return (bundle == null ? def : bundle.getBoolean(key, def));
    }

    /**
     * Reuses the launching intent, so the caller gets back its own extras plus EXTRA_INTENT_URL,
     * which may be null as onBackPressed passes it. Only RESULT_CANCELED calls notifyFailure; any
     * other status returns quietly.
     */
    public void goToHostApp(String url, int status) {
        LogWrapper.d(TAG, "GO TO HOST APP, Intent: " + getIntent());
        if (status == RESULT_CANCELED) {
            khenshin.notifyFailure();
        }
        Intent intent = getIntent();
        intent.putExtra(KhenshinConstants.EXTRA_INTENT_URL, url);
        setResult(status, intent);
        finish();
    }

    protected void setupPaymentHeader(Task task) {
        // preffer task.imageUrl
        String imageUrl = (task.imageUrl != null && !task.imageUrl.isEmpty() ? task.imageUrl : task.receiverImage);
        setupPaymentHeader(imageUrl, task.subject, task.amount, task.currency, task.receiverName, task.name);
    }

    void setupPaymentHeader(Payment payment) {
        // The amount goes through doubleValue, so BigDecimal.valueOf builds it from the double's
        // string form rather than from the original number.
        setupPaymentHeader(payment.getMerchant().getPictures().getBig(), payment.getSubject(), BigDecimal.valueOf(payment.getAmount().doubleValue()), payment.getMerchant().getCurrency(), payment.getMerchant().getName(), payment.getAutomatonName());
    }

    /**
     * Each view sits in its own try, so one missing view does not skip the rest. NoSuchFieldError
     * covers an R.id field absent at runtime, and the null checks cover layouts that lack the
     * view.
     */
    private void setupPaymentHeader(String imageUrl, String subject, BigDecimal amount, Currency currency, String name, String method) {
        try {
            ImageView merchantImage = (ImageView) findViewById(R.id.merchantImage);
            if (merchantImage != null) {
                AsyncRemoteImageViewLoader.downloadSimpleImage(this, merchantImage, imageUrl);
            }
        } catch (NoSuchFieldError e) {
        }

        try {
            TextView subjectView = (TextView) findViewById(R.id.subject);
            if (subjectView != null) {
                subjectView.setText(subject);
            }
        } catch (NoSuchFieldError e) {
        }

        try {
            TextView amountView = (TextView) findViewById(R.id.amount);
            if (amountView != null) {
                amountView.setText(Util.formatAmount(amount, currency));
            }
        } catch (NoSuchFieldError e) {
        }

        try {
            TextView merchantNameView = (TextView) findViewById(R.id.merchantName);
            if (merchantNameView != null) {
                merchantNameView.setText(name);
            }
        } catch (NoSuchFieldError e) {
        }

        try {
            TextView paymentMethodView = (TextView) findViewById(R.id.paymentMethod);
            if (paymentMethodView != null) {
                paymentMethodView.setText(method);
            }
        } catch (NoSuchFieldError e) {
        }


    }

    @Override
    public void onBackPressed() {
        // Back cancels with no URL, which also calls notifyFailure through goToHostApp.
        goToHostApp(null, RESULT_CANCELED);
    }
}
