/*
 * Contract for the site environment: init loads it, and the getters then supply the host name and
 * the proxy base URLs.
 */
package com.esri.gw;

public interface GWEnvironment {

	// (re)reads the environment from the site
	void init();

	String getHostname();

	String getProxyServerBaseUrl();

	String getProxyServerBaseHttpsUrl();

	void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled);
}
