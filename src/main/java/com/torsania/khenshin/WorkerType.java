/*
 * Lists the worker kinds a task can run under; each constant's getValue string equals its own
 * name.
 */
package com.torsania.khenshin;

public enum WorkerType {
    AUTOMATON ("AUTOMATON"),
    KIKAIJU ("KIKAIJU"),
    AUTOMATON_RETRIED ("AUTOMATON_RETRIED"),
    KIKAIJU_AUTOMATON_FALLBACK ("KIKAIJU_AUTOMATON_FALLBACK")
    ;

    private String value;

    public String getValue() {
        return value;
    }

    WorkerType(String value) {
        this.value = value;
    }
}
