/*
 * Serializable bean with a nullable use flag, a nullable Double default value, and a map that
 * collects any extra properties by name. The getter returns the live map itself, not a copy.
 * Setting a name that already exists replaces its value.
 */
package com.torsania.khenshin.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Tip implements Serializable {
    private Boolean use;
    private Double _default;
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Boolean getUse() {
        return use;
    }

    public void setUse(Boolean use) {
        this.use = use;
    }

    public Double getDefault() {
        return _default;
    }

    public void setDefault(Double _default) {
        this._default = _default;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
