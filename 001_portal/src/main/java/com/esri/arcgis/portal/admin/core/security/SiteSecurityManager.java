/*
 * Reads the security and token sections of the site file through SiteManager. Each call reads the
 * file again. Either getter returns null when its section is absent, and also when there is no
 * site file at all.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.portal.admin.core.site.SiteManager;

import org.json.JSONObject;

/** Security settings of the site. */
public class SiteSecurityManager {

	private static final String SECURITY_CONFIG = "securityConfig";
	private static final String TOKEN_CONFIG = "tokenConfig";

	private final SiteManager site;

	public SiteSecurityManager(SiteManager site) {
		this.site = site;
	}

	/** The token settings, null when the site has none. */
	public TokenConfig getTokenConfiguration() throws Exception {
		JSONObject json = site.readSite().optJSONObject(TOKEN_CONFIG);
		// The section is written out as text and parsed again, so the TokenConfig shares no object
		// with the site JSON.
		return json == null ? null : new TokenConfig(json.toString());
	}

	/** The security settings, null when the site has none. */
	public SecurityConfig getSecurityConfig() {
		JSONObject json = site.readSite().optJSONObject(SECURITY_CONFIG);
		return json == null ? null : new SecurityConfig(json);
	}
}
