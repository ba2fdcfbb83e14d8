/*
 * Two strings kept as given with no checks; this class does no comparison or parsing of the
 * version text.
 */
package com.torsania.khenshin.automaton.dto;

/**
 * Minimum app version for one platform and the URL where it is obtained.
 */
public class AppVersionDTO {
	private String version;
	private String url;
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
