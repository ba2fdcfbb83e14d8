/*
 * Serializable wrapper that carries a single Form as its payload.
 */
package com.torsania.khenshin.kabuto.kikaijuDTO;

import java.io.Serializable;

public class Request implements Serializable {
    public Form form;

}
