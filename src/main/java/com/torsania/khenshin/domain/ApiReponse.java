/*
 * Has no setters or constructor, so its fields are filled by reflection; success reads false when
 * absent from the reply.
 */
package com.torsania.khenshin.domain;

/**
 * Body of every server reply: whether it succeeded and, if not, the error to show.
 */
public class ApiReponse {
    private boolean success;
    private String error;

    public boolean getSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
