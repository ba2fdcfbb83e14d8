/*
 * Plain serializable holder with two public string fields and no behaviour; nothing checks them,
 * and either stays null until assigned.
 */
package com.torsania.khenshin.kabuto.kikaijuDTO;

import java.io.Serializable;

/**
 * One choice of a select field: the value sent back and the label shown.
 */
public class Option implements Serializable {
    public String value;
    public String label;
}
