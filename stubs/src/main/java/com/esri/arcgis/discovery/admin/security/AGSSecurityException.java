/* Stand-in for the outside library's security exception. */
package com.esri.arcgis.discovery.admin.security;

public class AGSSecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	public AGSSecurityException(String message) {
		super(message);
	}

	public AGSSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
