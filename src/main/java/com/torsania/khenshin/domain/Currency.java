/*
 * Serializable currency record read by Util.formatAmount for its decimal places and symbols. A
 * missing decimalPlaces reads as 0, and a null symbol adds nothing on its side.
 */
package com.torsania.khenshin.domain;

import java.io.Serializable;

/**
 * Currency code, decimal places and the symbols written left and right of an amount.
 */
public class Currency implements Serializable {
    private String code;
    /**
     * Used by Util.formatAmount as both minimum and maximum fraction digits, so 2 turns 5 into
     * 5.00.
     */
    private int decimalPlaces;
    private String symbolLeft;
    private String symbolRight;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public String getSymbolLeft() {
        return symbolLeft;
    }

    public void setSymbolLeft(String symbolLeft) {
        this.symbolLeft = symbolLeft;
    }

    public String getSymbolRight() {
        return symbolRight;
    }

    public void setSymbolRight(String symbolRight) {
        this.symbolRight = symbolRight;
    }
}
