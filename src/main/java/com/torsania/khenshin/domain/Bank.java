/*
 * Read-only record of one bank, filled without setters; id, name and message are each null when
 * absent from the data.
 */
package com.torsania.khenshin.domain;

import java.io.Serializable;

/**
 * A bank the payer may choose. The id is boxed so it can be compared with equals.
 */
public class Bank implements Serializable {
    private Integer id;
    private String name;
    private String message;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }
}
