/*
 * Overrides TextFieldDTO's cell factory so the field is shown as a RutCell, seeded with the saved
 * value.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.widgets.RutCell;
import com.torsania.khenshin.widgets.TextCell;

public class RutFieldDTO extends TextFieldDTO {
	@Override
	protected TextCell createCell() {
		final RutCell cell = new RutCell();
		cell.setSavedValue(getSavedValue());
		return cell;
	}
}
