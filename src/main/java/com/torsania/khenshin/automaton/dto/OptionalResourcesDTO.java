/*
 * Plain ArrayList of OptionalResourceDTO entries; it adds no members.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class OptionalResourcesDTO extends ArrayList<OptionalResourceDTO> {

}
