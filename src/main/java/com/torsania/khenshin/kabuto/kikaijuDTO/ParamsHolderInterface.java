/*
 * Contract for an object that stores and returns string parameters by name.
 */
package com.torsania.khenshin.kabuto.kikaijuDTO;

public interface ParamsHolderInterface {
    void setParam(String paramName, String paramValue);
    String getParam(String paramName);
}
