/*
 * A plain list of app version entries with no members of its own.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class AppVersionsDTO extends ArrayList<AppVersionDTO>{
	private static final long serialVersionUID = 1L;	
}
