/*
 * Reads an input stream to its end and decodes it as UTF-8, leaving the stream open for the caller
 * to close.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public class StreamUtil {

	// reads the whole stream as UTF-8 text
	public static String readStringFromStream(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
