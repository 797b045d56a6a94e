/* Stand-in for the outside library's identity store configuration: a type and its properties. */
package com.esri.arcgis.discovery.admin.security;

import java.util.HashMap;
import java.util.Map;

public class IdentityStoreConfig {
	private final IdentityStoreType type;
	private final Map<String, String> properties;

	public IdentityStoreConfig(IdentityStoreType type, Map<String, String> properties) {
		this.type = type;
		this.properties = properties;
	}

	public IdentityStoreType getType() {
		return type;
	}

	// a copy the caller may change
	public Map<String, String> getAllProperties() {
		return new HashMap<String, String>(properties);
	}
}
