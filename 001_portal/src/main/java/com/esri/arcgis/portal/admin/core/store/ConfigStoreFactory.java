/*
 * Loads and saves a ConfigStoreConnection as JSON text, by default in config/configstore.json
 * under the current portal home. getConfigStoreConnection requires the default file to exist. The
 * methods that take a path read or write any given file.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads and writes config store connections as JSON files. */
public class ConfigStoreFactory {

	private static final String FILE_NAME = "configstore.json";

	private static File defaultFile() {
		return new File(PathFinder.getConfigDir(), FILE_NAME);
	}

	/** The connection of config/configstore.json; PortalException when the file is missing. */
	public static ConfigStoreConnection getConfigStoreConnection() throws Exception {
		File file = defaultFile();
		if (!file.isFile()) {
			throw new PortalException("No config store connection: " + file.getPath() + " is missing");
		}
		return readConnectionFromDisk(file.getPath());
	}

	public static ConfigStoreConnection readConnectionFromDisk(String path) throws Exception {
		// A missing file throws the NIO exception. Malformed text throws from the JSONObject
		// parser.
		String json = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		return new ConfigStoreConnection(json);
	}

	public static void writeConnectionToDisk(ConfigStoreConnection conn) throws Exception {
		writeConnectionToDisk(conn, defaultFile().getPath());
	}

	public static void writeConnectionToDisk(ConfigStoreConnection conn, String path) throws Exception {
		File file = new File(path);
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			// Missing parent directories are made so a write into a new config directory succeeds.
			dir.mkdirs();
		}
		// The whole object is written as compact JSON and replaces an existing file.
		Files.write(file.toPath(), conn.toString().getBytes(StandardCharsets.UTF_8));
	}
}
