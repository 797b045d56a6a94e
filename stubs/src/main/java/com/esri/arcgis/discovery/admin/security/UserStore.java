/* Stand-in for the outside library's user store interface. */
package com.esri.arcgis.discovery.admin.security;

import java.util.Map;

public interface UserStore {
	Map<String, String> decrypt(Map<String, String> props);

	void testConnection(Map<String, String> props) throws AGSSecurityException;

	void initialize(Map<String, String> props) throws AGSSecurityException;

	User getUser(String username) throws AGSSecurityException;

	User searchUser(String searchFieldValue) throws AGSSecurityException;

	boolean validateUser(String username, String password) throws AGSSecurityException;
}
