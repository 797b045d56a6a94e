/*
 * Parses token settings from JSON text and exposes the sharedKey entry. Text that is not valid
 * JSON throws from the constructor.
 */
package com.esri.arcgis.portal.admin.core.security;

import org.json.JSONObject;

/** Token settings of the site. */
public class TokenConfig {

	private static final String SHARED_KEY = "sharedKey";

	private final JSONObject json;

	public TokenConfig(String json) throws Exception {
		this.json = new JSONObject(json);
	}

	/** The shared key, null when not set. */
	public String getSharedKey() {
		return json.optString(SHARED_KEY, null);
	}
}
