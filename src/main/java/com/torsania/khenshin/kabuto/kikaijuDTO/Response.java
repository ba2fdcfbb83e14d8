/*
 * Serializable reply holding a status, callback and message, an optional Form, two flags and an
 * int delay, all printed by toString.
 */
package com.torsania.khenshin.kabuto.kikaijuDTO;

import java.io.Serializable;

public class Response implements Serializable {
    public String status;
    public String callback;

    public String message;

    public Form form;
    public boolean notifyPreAuthorization;
    public boolean pause;
    public int delay;

    @Override
    public String toString() {
        // The form part is printed through Form.toString, which in turn prints each Field.
        return "Response{" +
                "status='" + status + '\'' +
                ", callback='" + callback + '\'' +
                ", message='" + message + '\'' +
                ", form=" + form +
                ", notifyPreAuthorization=" + notifyPreAuthorization +
                ", pause=" + pause +
                ", delay=" + delay +
                '}';
    }
}
