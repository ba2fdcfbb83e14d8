/*
 * Wraps a LinkedHashMap of String keys and values, so iteration follows insertion order, and makes
 * it Serializable. The error, warning and message keys get helpers that treat a missing key or an
 * empty value as absent and return "" in that case.
 */
package com.torsania.khenshin.automaton;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Parameters implements Serializable {

    private static final long serialVersionUID = 1L;

    // Instance Variables
    private Map<String, String> internalMap;

    public Parameters() {
        super();
        this.internalMap = new LinkedHashMap<String, String>();
    }

    public boolean hasError() {
        // A key mapped to an empty string counts as no error.
        return this.containsKey("error") && this.get("error").length() > 0;
    }

    public boolean hasWarning() {
        return this.containsKey("warning") && this.get("warning").length() > 0;
    }

    public boolean hasMessage() {
        return this.containsKey("message") && this.get("message").length() > 0;
    }

    public String getMessage() {
        return hasMessage() ? this.get("message") : "";
    }

    public String getError() {
        return hasError() ? this.get("error") : "";
    }

    public String getWarning() {
        return hasWarning() ? this.get("warning") : "";
    }

    public void clear() {
        this.internalMap.clear();
    }

    public boolean containsKey(Object key) {
        return this.internalMap.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return this.internalMap.containsValue(value);
    }

    /**
     * Like keySet and values, this returns a live view of the internal map, so removals through it
     * change these parameters.
     */
    public Set<Map.Entry<String, String>> entrySet() {
        return this.internalMap.entrySet();
    }

    public String get(Object key) {
        return this.internalMap.get(key);
    }

    public boolean isEmpty() {
        return this.internalMap.isEmpty();
    }

    public Set<String> keySet() {
        return this.internalMap.keySet();
    }

    /**
     * Returns the value previously stored under the key, or null if there was none.
     */
    public String put(String key, String value) {
        return this.internalMap.put(key, value);
    }

    public void putAll(Map<? extends String, ? extends String> map) {
        this.internalMap.putAll(map);
    }

    public String remove(Object key) {
        return this.internalMap.remove(key);
    }

    public int size() {
        return this.internalMap.size();
    }

    public Collection<String> values() {
        return this.internalMap.values();
    }
}
