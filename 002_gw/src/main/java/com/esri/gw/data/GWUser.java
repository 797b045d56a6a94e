/*
 * Carries one row of gw_users as GWDatabase.readUsers fills it, in USER_COLUMNS order. Several
 * fields can be set but not read back here.
 */
package com.esri.gw.data;

// a portal user
public class GWUser {

	private String username;
	private String fullName;
	private String email;
	private String accountId;
	private String idpUsername;
	private String provider;
	/**
	 * Null when the stored role text matches no GWUserRole name; GWDatabase.toRole does the
	 * matching.
	 */
	private GWUserRole role;
	private String preferredView;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getIdpUsername() {
		return idpUsername;
	}

	public void setIdpUsername(String idpUsername) {
		this.idpUsername = idpUsername;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setRole(GWUserRole role) {
		this.role = role;
	}

	public void setPreferredView(String preferredView) {
		this.preferredView = preferredView;
	}
}
