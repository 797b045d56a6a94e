/* Stand-in for the outside library's role store interface. */
package com.esri.arcgis.discovery.admin.security;

public interface RoleStore {
	boolean isUserInRole(String username, String role) throws AGSSecurityException;
}
