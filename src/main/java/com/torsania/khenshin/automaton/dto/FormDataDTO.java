/*
 * A plain list of DataDTO entries, one for each coordinate label.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class FormDataDTO extends ArrayList<DataDTO>{
	private static final long serialVersionUID = 1L;
}
