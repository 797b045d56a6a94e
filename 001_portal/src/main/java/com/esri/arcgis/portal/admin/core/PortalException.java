/*
 * An unchecked error for portal administration failures, so SiteManager, ConfigStoreFactory and
 * SecurityConfig can throw it without declaring it.
 */
package com.esri.arcgis.portal.admin.core;

/** Error of the portal administration. */
public class PortalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PortalException(String message) {
		super(message);
	}

	public PortalException(String message, Throwable cause) {
		super(message, cause);
	}
}
