/*
 * Copies a JSON object through its text, so the result shares nothing with the given object.
 */
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

/** The site's system properties. */
public class SystemProperties extends JSONObject {

	public SystemProperties(JSONObject json) {
		super(json.toString());
	}
}
