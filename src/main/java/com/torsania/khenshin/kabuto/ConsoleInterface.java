/*
 * Console calls the Kikaiju script makes; Kabuto logs and reports log messages and shows print
 * messages in a progress dialog.
 */
package com.torsania.khenshin.kabuto;

public interface ConsoleInterface {
    void log(String message);
    void print(String message);
}
