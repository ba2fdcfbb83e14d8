/*
 * Plain ArrayList of MandatoryResourceDTO entries; it adds no members.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class MandatoryResourcesDTO extends ArrayList<MandatoryResourceDTO> {

}
