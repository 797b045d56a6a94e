/*
 * Builds every portal path from one home directory, so changing the portal.home property moves all
 * of them together. getPortalHomeDir always ends the home in a separator. home() appends a
 * relative path whose slashes become the platform separator, while the runtime-based database, web
 * server and webapps paths join their parts with an explicit separator instead.
 */
package com.esri.arcgis.portal.util;

import java.io.File;

/**
 * Paths of the portal home. The home is the system property portal.home, read on every call,
 * else the working directory. See the README for the layout.
 */
public class PathFinder {

	public static String getPortalHomeDir() {
		String home = System.getProperty("portal.home", System.getProperty("user.dir"));
		// The trailing separator lets home() concatenate without adding one; e.g. /opt/portal
		// becomes /opt/portal/, and getConfigDir then gives /opt/portal/config.
		return home.endsWith(File.separator) ? home : home + File.separator;
	}

	private static String home(String path) {
		return getPortalHomeDir() + path.replace('/', File.separatorChar);
	}

	public static String getRuntimeDir() {
		return home("runtime");
	}

	public static String getDBHomeDir() {
		return getRuntimeDir() + File.separator + "pgsql";
	}

	public static String getWebServerHomeDir() {
		return getRuntimeDir() + File.separator + "tomcat";
	}

	public static String getWebAppsDir() {
		return getWebServerHomeDir() + File.separator + "webapps";
	}

	public static String getConfigDir() {
		return home("config");
	}

	public static String getTemplateDir() {
		return home("template");
	}

	public static String getTemplateSQLDir() {
		return home("template/sql");
	}

	public static String getSSLDir() {
		return home("ssl");
	}

	public static String getPidDir() {
		return home("pids");
	}

	public static File getProcessTerminationFile() {
		return new File(home("terminate.txt"));
	}

	public static File getUpgradeFile() {
		return new File(home("upgrade.txt"));
	}

	public static String getGwConfigPropertiesFilePath() {
		return home("config/gw.properties");
	}

	public static String getIndexServerPropertiesFilePath() {
		return home("config/index-server.properties");
	}

	public static String addScriptExtension(String name) {
		// Picks the launcher suffix by platform: start becomes start.bat on Windows and start.sh
		// elsewhere.
		return name + (OSUtil.isWindows() ? ".bat" : ".sh");
	}
}
