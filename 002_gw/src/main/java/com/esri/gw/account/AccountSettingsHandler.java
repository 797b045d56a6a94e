/*
 * Reads an account's service settings from a JSON file under the portal content directory and
 * returns them as a GWAccountSettings. The file is read again on every call and nothing is cached.
 */
package com.esri.gw.account;

import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.gw.GWException;
import com.esri.gw.data.GWAccountSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class AccountSettingsHandler {

	private static final String ACCOUNTS_DIR = "accounts";

	public AccountSettingsHandler() {
	}

	// the settings file <content dir>/accounts/<key>.json; null when missing
	public GWAccountSettings getAccountSettingsFile(String key) {
		// The key is used unchanged as the file name, so key abc gives accounts/abc.json under the
		// content directory.
		File file = new File(new File(new ConfigManager().getContentDir(), ACCOUNTS_DIR), key + ".json");
		// A missing path and a directory both give null rather than an exception.
		if (!file.isFile())
			return null;
		try {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			GWAccountSettings settings = new GWAccountSettings();
			// A null default leaves a setting null when its key is absent, so callers must check
			// each getter for null.
			settings.setPrintServiceTask(json.optString("printServiceTask", null));
			settings.setGeocodeService(json.optString("geocodeService", null));
			settings.setGeometryService(json.optString("geometryService", null));
			return settings;
		} catch (IOException e) {
			// Only read failures are wrapped here, with the file's path in the message.
			throw new GWException("Cannot read the account settings " + file.getPath(), e);
		}
	}
}
