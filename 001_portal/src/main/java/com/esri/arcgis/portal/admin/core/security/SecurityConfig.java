/*
 * Reads the site's securityConfig object, as handed over by SiteSecurityManager, and turns its
 * user and group store entries into IdentityStoreConfig values. For each store entry, the type
 * text is matched to an IdentityStoreType constant. Its properties are flattened to a map of
 * strings. The JSON object is read on every call and never changed, so each call builds new
 * values.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.portal.admin.core.PortalException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Security settings of the site: its properties, user store and group store. */
public class SecurityConfig {

	private static final String PROPERTIES = "properties";
	private static final String USER_STORE = "userStore";
	private static final String GROUP_STORE = "groupStore";
	private static final String TYPE = "type";

	private final JSONObject json;

	public SecurityConfig(JSONObject json) {
		this.json = json;
	}

	/** The security properties; empty when there are none. */
	public JSONObject getProperties() {
		JSONObject props = json.optJSONObject(PROPERTIES);
		// When properties is missing, a new empty object is returned that is not attached to json,
		// so anything put into it is not kept.
		return props == null ? new JSONObject() : props;
	}

	/** The user store, null when absent. */
	public IdentityStoreConfig getUserStoreConfig() {
		return toStoreConfig(json.optJSONObject(USER_STORE));
	}

	/** The group store, null when absent. */
	public IdentityStoreConfig getGroupStoreConfig() {
		return toStoreConfig(json.optJSONObject(GROUP_STORE));
	}

	private static IdentityStoreConfig toStoreConfig(JSONObject store) {
		if (store == null) {
			return null;
		}
		String type = store.optString(TYPE, "");
		IdentityStoreType storeType;
		try {
			// The type is trimmed and upper-cased with the root locale, so " ldap " is looked up
			// as LDAP on every machine locale. A text with no matching constant ends in a
			// PortalException that keeps the original text.
			storeType = IdentityStoreType.valueOf(type.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new PortalException("Unknown identity store type: " + type, e);
		}
		Map<String, String> props = new HashMap<String, String>();
		JSONObject storeProps = store.optJSONObject(PROPERTIES);
		if (storeProps != null) {
			for (String key : storeProps.keySet()) {
				Object value = storeProps.opt(key);
				// Both a missing value and JSON null are skipped. A key set to null is therefore
				// absent from the map rather than held as the text null.
				if (value != null && value != JSONObject.NULL) {
					// Numbers and booleans become their text, so 389 becomes "389". A nested
					// object becomes its JSON text.
					props.put(key, String.valueOf(value));
				}
			}
		}
		return new IdentityStoreConfig(storeType, props);
	}
}
