package com.esri.arcgis.portal.admin.core.security;

/** SSL settings of the portal. */
public class SSLManager {

	/** Key store file in the SSL directory. */
	public static final String DEFAULT_KS_FILE = "portal.jks";
}
