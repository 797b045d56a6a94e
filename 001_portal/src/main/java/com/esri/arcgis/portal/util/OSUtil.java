/*
 * Tells whether the JVM runs on Windows from the os.name property, treating a missing property as
 * not Windows.
 */
package com.esri.arcgis.portal.util;

import java.util.Locale;

/**
 * Operating system checks.
 */
public class OSUtil {

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}
}
