/*
 * Data-logging call the script makes; Kabuto's logData ignores its arguments.
 */
package com.torsania.khenshin.kabuto;

public interface LoggerInterface {

    void logData(String type, String data);
}
