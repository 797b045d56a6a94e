/*
 * A JSON object whose url, user and password keys hold a config store connection. It starts empty
 * or is parsed from JSON text.
 */
package com.esri.arcgis.portal.admin.core.store;

import org.json.JSONObject;

/** Connection to the config store database: JDBC URL, user and password. */
public class ConfigStoreConnection extends JSONObject {

	public static final String URL = "url";
	public static final String USER = "user";
	public static final String PASSWORD = "password";

	public ConfigStoreConnection() {
		super();
	}

	public ConfigStoreConnection(String json) {
		super(json);
	}
}
