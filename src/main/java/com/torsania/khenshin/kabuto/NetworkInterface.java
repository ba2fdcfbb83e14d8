/*
 * HTTP calls the Kikaiju script makes; HTTPClient blocks and returns each reply packed as a JSON
 * string.
 */
package com.torsania.khenshin.kabuto;

public interface NetworkInterface {
    String get(String url);
    String postJsonWithHeaders(String url, String dataAsJson, String headersAsJson);
    String postJson(String url, String dataAsJson);
    String post(String url, String dataAsJson);
}
