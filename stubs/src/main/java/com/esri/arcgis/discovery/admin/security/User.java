/* Stand-in for the outside library's identity store user. */
package com.esri.arcgis.discovery.admin.security;

public class User {
	private final String username;
	private final String fullname;
	private final String email;

	public User(String username, String fullname, String email) {
		this.username = username;
		this.fullname = fullname;
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public String getFullname() {
		return fullname;
	}

	public String getEmail() {
		return email;
	}
}
