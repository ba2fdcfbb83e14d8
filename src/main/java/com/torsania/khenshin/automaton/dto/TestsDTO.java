/*
 * ArrayList of TestDTO entries with a serialVersionUID and no other members.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class TestsDTO extends ArrayList<TestDTO> {
	private static final long serialVersionUID = 1L;
}
