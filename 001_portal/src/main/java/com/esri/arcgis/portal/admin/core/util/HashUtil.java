/*
 * Computes a SHA-256 digest of the UTF-8 bytes of a text and formats it as lowercase hex.
 */
package com.esri.arcgis.portal.admin.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashes of texts. */
public class HashUtil {

	/** Hex SHA-256 of the UTF-8 bytes of text. */
	public static String getSHAHash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking with 0xff turns each signed byte into 0 to 255, so byte -1 prints as ff
				// instead of ffffffff. The 32 digest bytes therefore always give 64 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-256
			throw new IllegalStateException(e);
		}
	}
}
