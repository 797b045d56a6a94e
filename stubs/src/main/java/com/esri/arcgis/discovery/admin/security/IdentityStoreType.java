/* Stand-in for the outside library's identity store types. */
package com.esri.arcgis.discovery.admin.security;

public enum IdentityStoreType {
	LDAP, WINDOWS
}
