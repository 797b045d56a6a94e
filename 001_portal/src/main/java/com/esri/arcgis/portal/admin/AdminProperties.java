/*
 * Looks up one key in config/admin.properties, under the current portal home. The file is opened
 * and parsed again on every call, so edits show up without a restart.
 */
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/** Settings from config/admin.properties, read on each call. */
public class AdminProperties {

	private static final String FILE_NAME = "admin.properties";

	/** The value of key, null when the file or the key is absent or unreadable. */
	public static String get(String key) {
		File file = new File(PathFinder.getConfigDir(), FILE_NAME);
		if (key == null || !file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			Properties props = new Properties();
			props.load(in);
			return props.getProperty(key);
		} catch (Exception e) {
			return null;
		}
	}
}
