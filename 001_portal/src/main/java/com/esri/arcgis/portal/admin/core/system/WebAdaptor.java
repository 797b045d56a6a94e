/*
 * An immutable value for one entry of the site's webAdaptors array, converted with fromJSON and
 * toJSON. SystemManager reads entries with fromJSON, matches them by id, and writes an edited one
 * back at the same index with toJSON.
 */
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

/** A web adaptor registered with the site. */
public class WebAdaptor {

	private static final String ID = "id";
	private static final String MACHINE_NAME = "machineName";
	private static final String MACHINE_IP = "machineIP";
	private static final String DESCRIPTION = "description";
	private static final String URL = "url";
	private static final String HTTP_PORT = "httpPort";
	private static final String HTTPS_PORT = "httpsPort";

	private final String id;
	private final String machineName;
	private final String machineIP;
	private final String description;
	private final String url;
	private final int httpPort;
	private final int httpsPort;

	public WebAdaptor(String id, String machineName, String machineIP, String description, String url, int httpPort, int httpsPort) {
		this.id = id;
		this.machineName = machineName;
		this.machineIP = machineIP;
		this.description = description;
		this.url = url;
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
	}

	/** Reads an entry of the site file. */
	public static WebAdaptor fromJSON(JSONObject json) {
		// Missing ports default to 80 and 443, and missing texts default to null. For example,
		// {"id":"w1"} gives id w1, ports 80 and 443, and null for the other fields.
		return new WebAdaptor(json.optString(ID, null), json.optString(MACHINE_NAME, null),
				json.optString(MACHINE_IP, null), json.optString(DESCRIPTION, null),
				json.optString(URL, null), json.optInt(HTTP_PORT, 80), json.optInt(HTTPS_PORT, 443));
	}

	/** The entry for the site file; null values are left out. */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// JSONObject.put with a null value removes the key, so a null field is simply not stored
		// and fromJSON reads it back as null.
		json.put(ID, id);
		json.put(MACHINE_NAME, machineName);
		json.put(MACHINE_IP, machineIP);
		json.put(DESCRIPTION, description);
		json.put(URL, url);
		// Ports are always written, so a default port filled in by fromJSON is saved explicitly on
		// the next edit.
		json.put(HTTP_PORT, httpPort);
		json.put(HTTPS_PORT, httpsPort);
		return json;
	}

	public String getId() {
		return id;
	}

	public String getMachineName() {
		return machineName;
	}

	public String getURL() {
		return url;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getHttpsPort() {
		return httpsPort;
	}
}
