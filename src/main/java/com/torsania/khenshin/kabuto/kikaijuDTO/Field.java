/*
 * Plain serializable holder describing one form field: its id, flags, current value or values,
 * labels, length bounds, type and option list, with toString giving a one-line dump of every
 * member.
 */
package com.torsania.khenshin.kabuto.kikaijuDTO;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class Field implements Serializable {

    public String id;
    public boolean secure;
    public boolean focused;
    /**
     * remember starts true, unlike the other boolean flags, so a Field whose remember is never set
     * reads as true.
     */
    public boolean remember = true;
    public String value;
    public String[] values;

    public String label;
    public String[] labels;
    public int minLength;
    public int maxLength;
    public String type;
    public List<Option> options;

    @Override
    public String toString() {
        // Arrays.toString prints array contents and yields "null" for a null array, while options
        // is printed through the list's own toString.
        return "Field{" +
                "id='" + id + '\'' +
                ", secure=" + secure +
                ", focused=" + focused +
                ", remember=" + remember +
                ", value='" + value + '\'' +
                ", values=" + Arrays.toString(values) +
                ", label='" + label + '\'' +
                ", labels=" + Arrays.toString(labels) +
                ", minLength=" + minLength +
                ", maxLength=" + maxLength +
                ", type='" + type + '\'' +
                ", options=" + options +
                '}';
    }
}
