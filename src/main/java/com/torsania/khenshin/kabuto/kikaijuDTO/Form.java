/*
 * Serializable form description holding a title, warning, error, messages, a flag and the list of
 * Field entries, printed in full by toString.
 */
package com.torsania.khenshin.kabuto.kikaijuDTO;

import java.io.Serializable;
import java.util.List;

public class Form implements Serializable {
    public String title;
    public String warning;
    /**
     * error and message start as empty strings rather than null, so they print as '' until set.
     */
    public String error="";
    public String message="";
    public String progressMessage;
    public boolean rememberValues;

    public List<Field> fields;

    @Override
    public String toString() {
        return "Form{" +
                "title='" + title + '\'' +
                ", warning='" + warning + '\'' +
                ", error='" + error + '\'' +
                ", message='" + message + '\'' +
                ", progressMessage='" + progressMessage + '\'' +
                ", rememberValues=" + rememberValues +
                ", fields=" + fields +
                '}';
    }
}
