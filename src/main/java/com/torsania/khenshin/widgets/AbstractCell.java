package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ScrollView;

import com.torsania.khenshin.activities.FormActivity;

/**
 * base class for all form fields
 */
public abstract class AbstractCell extends Fragment {

    protected String cellId;
    protected boolean secure = false;
    protected boolean focused = false;
    protected boolean last = false;

    /**
     * savedValue and scrollView are not written to the Bundle, so after the fragment is recreated
     * they are null until they are set again.
     */
    private String savedValue;

    public String getCellId() {
        return cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public abstract View getFieldView();

    /**
     * called on fragment creation. Restores any state stored in savedInstanceState and
     * registers the cell with the FormActivity. Subclasses that override it must call this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Bundle values overwrite the fields. The keys must match the ones written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            cellId = savedInstanceState.getString("cellId");
            secure = savedInstanceState.getBoolean("secure", false);
            focused = savedInstanceState.getBoolean("focused", false);
            last = savedInstanceState.getBoolean("last", false);
        }

        // Only cells with an id are registered. The cast throws ClassCastException if the host
        // activity is not a FormActivity.
        if (cellId != null) {
            FormActivity activity=(FormActivity) getActivity();
            activity.putCell(this);
        }
    }

    /**
     * Saves the cell state so that it can be restored later, in onCreate().
     * Subclasses that override it must call this method.
     *
     * @param outState Bundle to send to restore in onCreate()
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Subclasses write their own keys into the same Bundle (CoordinatesCell adds "labels"), so
        // key names must not collide with these four.
        outState.putString("cellId", cellId);
        outState.putBoolean("secure", secure);
        outState.putBoolean("focused", focused);
        outState.putBoolean("last", last);
        super.onSaveInstanceState(outState);
    }

    public abstract String[] getValue();

    /**
     * called during form validation
     *
     * @return an error message or null if field is valid
     */
    public abstract String validationError();

    public abstract boolean isFocused();

    public abstract void clean();

    public abstract boolean requestFocus();

    public abstract void addText(CharSequence s);

    public abstract void backSpace();

    /**
     * @param savedValue the value saved in a previous session
     */
    public void setSavedValue(String savedValue) {
        this.savedValue = savedValue;
    }

    public String getSavedValue() {
        return savedValue;
    }

    protected ScrollView scrollView;
    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }
}
