/*
 * Builds a card entry cell with card number and cvv fields, month and year spinners, and one
 * installments spinner per sharesData entry. Each installments spinner sits in its own detail row
 * that shows a subject and an amount. setSharesData has to be called before onCreateView for those
 * rows to appear. getValue returns spinner positions rather than their labels, and a saved value
 * is split on colons to restore the first four fields. Validation always passes, and text pushed
 * in from outside is ignored.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsania.khenshin.KhenshinApplication;
import com.torsania.khenshin.KhenshinInterface;
import com.torsania.khenshin.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class WebpayCreditCardCell extends AbstractCell {

    private EditText cardNumberEditText;
    private Spinner expirationDateMonthSpinner;
    private Spinner expirationDateYearSpinner;
    private EditText cvvEditText;
    /**
     * Starts as an empty array, so getValue, isFocused and getFieldView still work when no shares
     * data was given; onCreateView replaces it with one spinner per sharesData entry.
     */
    private Spinner[] sharesSpinners = new Spinner[0];
    private TextView cvvWhatIsThis;
    private LinearLayout detailsWrapper;
    
    /**
     * Read once when the cell object is created; the year spinner lists this year and the next
     * nineteen, so year position p means CURRENT_YEAR + p.
     */
    private final int CURRENT_YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Each map supplies the "subject" and "amount" values shown in one detail row.
     */
    private Map<String, String>[] sharesData;

    @Override
    public View getFieldView() {
        // Returns the focused child, checking card number, month, year, the shares spinners and
        // then cvv, or null when none of them has focus.
        if (cardNumberEditText.isFocused())
            return cardNumberEditText;
        else if (expirationDateMonthSpinner.isFocused())
            return expirationDateMonthSpinner;
        else if (expirationDateYearSpinner.isFocused())
            return expirationDateYearSpinner;
        else
            for (Spinner sharesSpinner : sharesSpinners)
                if (sharesSpinner.isFocused())
                    return sharesSpinner;
        if (cvvEditText.isFocused())
            return cvvEditText;

        return null;
    }

    //region Fragment lifecycle methods
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.webpay_creditcard_field, container, false);
        
        cardNumberEditText = (EditText) view.findViewById(R.id.creditcard_number);
        cvvEditText = (EditText) view.findViewById(R.id.creditcard_cvv);
        expirationDateMonthSpinner = (Spinner) view.findViewById(R.id.creditcard_expiration_month);
        expirationDateYearSpinner = (Spinner) view.findViewById(R.id.creditcard_expiration_year);
        detailsWrapper = (LinearLayout)view.findViewById(R.id.webpay_details_wrapper);
        
        // Months are labelled 01 to 12, so month position 0 is 01 and position 11 is 12.
        final ArrayList<String> months = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            months.add(twoDigits(i));
        }

        ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, months);
        monthsAdapter.setDropDownViewResource(R.layout.webpay_spinner_dropdown_item);
        expirationDateMonthSpinner.setAdapter(monthsAdapter);

        ArrayList<String> years = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            years.add(Integer.toString(CURRENT_YEAR + i));
        }

        ArrayAdapter<String> yearsAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, years);
        yearsAdapter.setDropDownViewResource(R.layout.webpay_spinner_dropdown_item);
        expirationDateYearSpinner.setAdapter(yearsAdapter);

        cvvWhatIsThis = (TextView)view.findViewById(R.id.webpay_cvv_what_is_this);
        cvvWhatIsThis.setText(Html.fromHtml(getString(R.string.webpay_cvv_what_is_this)));
        
        // The application context must be a KhenshinApplication; the interface is captured here
        // for the click listener below.
        final KhenshinInterface khenshinInterface = ((KhenshinApplication) getContext().getApplicationContext()).getKhenshin();
        
        // Tapping the cvv help text opens an explanatory page in a modal webview through the
        // application's interface.
        cvvWhatIsThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                khenshinInterface.openModalWebview("https://webpay3g.transbank.cl/webpaymobile/cod-verificacion.cgi");
            }
        });
        
        // These labels are shared by every shares spinner. Position 0 means no installments, and a
        // position p from 1 to 47 means p + 1 installments, so position 5 is six.
        ArrayList<String> shares = new ArrayList<>();
        
        shares.add(getString(R.string.webpay_no_shares));
        
        for (int i = 2; i <= 48; i++) {
            shares.add(getString(R.string.webpay_n_shares, i));
        }
        
        if (sharesData != null) {
            sharesSpinners = new Spinner[sharesData.length];

            for (int i = 0; i < sharesData.length; i++) {
                // Each row is inflated from the same layout and appended to detailsWrapper in
                // sharesData order, which is also the order its position takes in getValue.
                View sharesView = inflater.inflate(R.layout.webpay_detail_wrapper, container, false);
                
                sharesSpinners[i] = (Spinner)sharesView.findViewById(R.id.shares);

                ArrayAdapter<String> sharesAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, shares);
                sharesAdapter.setDropDownViewResource(R.layout.webpay_spinner_dropdown_item);
                sharesSpinners[i].setAdapter(sharesAdapter);

                TextView subject = (TextView)sharesView.findViewById(R.id.webpay_subject);
                subject.setText(sharesData[i].get("subject"));
                
                TextView amount = (TextView)sharesView.findViewById(R.id.webpay_amount);
                amount.setText(sharesData[i].get("amount"));
                
                detailsWrapper.addView(sharesView);
            }
        }

        if (getSavedValue() != null) {
            // Restores only when the saved string has at least four colon-separated parts: card
            // number, month position, year position and cvv.
            String[] values = getSavedValue().split(":");

            if (values.length >= 4) {
                cardNumberEditText.append(values[0]);
                // Parts 1 and 2 are spinner positions, not labels, and a non-numeric part makes
                // parseInt throw.
                expirationDateMonthSpinner.setSelection(Integer.parseInt(values[1]));
                expirationDateYearSpinner.setSelection(Integer.parseInt(values[2]));
                cvvEditText.append(values[3]);
            }
        }

        return view;
    }

    /**
     * Zero-pads single digits, so 7 becomes "07" and 12 stays "12".
     */
    private String twoDigits(int i) {
        if (i < 10) {
            return "0" + i;
        } else {
            return i + "";
        }
    }
    //endregion

    //region Getters and setters
    @Override
    public String[] getValue() {
        // Index 0 is the card number, 1 the month position, 2 the year position and 3 the cvv,
        // followed by one position per shares spinner; with two shares rows the array has six
        // entries.
        String[] values = new String[4 + sharesSpinners.length];
        values[0] = cardNumberEditText.getText().toString();
        values[1] = expirationDateMonthSpinner.getSelectedItemPosition()+"";
        values[2] = expirationDateYearSpinner.getSelectedItemPosition()+"";
        values[3] = cvvEditText.getText().toString();
        
        int idx = 4;
        
        for (Spinner sharesSpiner : sharesSpinners) {
            values[idx++] = sharesSpiner.getSelectedItemPosition()+"";
        }
        
        return values;
    }
    //endregion

    //region AbstractCell overriden methods
    @Override
    public String validationError() {
        // No checks are made, so every value is reported as valid.
        return null;
    }
    
    @Override
    public boolean isFocused() {
        if (cardNumberEditText.isFocused()
            || expirationDateMonthSpinner.isFocused()
            || expirationDateYearSpinner.isFocused()
            || cvvEditText.isFocused())
        {
            return true;
        }
        for(Spinner sharesSpinner : sharesSpinners) {
            if (sharesSpinner.isFocused()) {
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public void clean() {
        // Only the two text fields are cleared; spinner selections stay as they are.
        cardNumberEditText.setText("");
        cvvEditText.setText("");
    }
    
    @Override
    public boolean requestFocus() {
        return cardNumberEditText.requestFocus();
    }

    /**
     * Text pushed from outside is ignored by this cell.
     */
    @Override
    public void addText(CharSequence text) {
    }

    /**
     * A backspace request likewise does nothing here.
     */
    @Override
    public void backSpace() {
    }
    //endregion

    public void setSharesData(Map<String, String>[] sharesData) {
        // Must be set before onCreateView runs, because rows are only built there.
        this.sharesData = sharesData;
    }

    public Map<String, String>[] getSharesData() {
        return sharesData;
    }
}
