/*
 * A TextCell that sets its layout to number_field just before delegating view creation to
 * TextCell.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsania.khenshin.R;

public class NumberCell extends TextCell {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.cellResource = R.layout.number_field;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

}
