/*
 * Holds the HTTP and HTTPS proxy base URLs, each set separately from outside. Subclasses read them
 * through the protected fields.
 */
package com.esri.gw.content;

public class GWContent {

	protected String proxyServerBaseUrl;
	protected String proxyServerBaseUrlHttps;

	public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
		this.proxyServerBaseUrl = proxyServerBaseUrl;
	}

	public void setProxyServerBaseUrlHttps(String proxyServerBaseUrlHttps) {
		this.proxyServerBaseUrlHttps = proxyServerBaseUrlHttps;
	}
}
