/*
 * Carries one row of gw_servers (name, url, admin_url) as GWDatabase.readServers fills it. Nothing
 * is checked, so any field may be null.
 */
package com.esri.gw.data;

// a registered server
public class GWServer {

	private String name;
	private String url;
	private String adminUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAdminUrl() {
		return adminUrl;
	}

	public void setAdminUrl(String adminUrl) {
		this.adminUrl = adminUrl;
	}
}
