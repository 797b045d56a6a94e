/*
 * An abstract view of an enterprise identity store. Subclasses look up and search users, report
 * the username length limits and case sensitivity, refresh a user's group memberships and report
 * which parts are configured. The protected configured flag starts false, and subclasses set it.
 */
package com.esri.gw.security;

import com.esri.gw.data.GWUser;

// the enterprise identity store behind the portal's users
public abstract class GWIdentityStoreProvider {

	// true once the store's configuration is valid
	protected boolean configured = false;

	public abstract GWUser getUser(String username);

	public abstract String getDomainSeperator();

	public abstract GWUser searchUser(String searchFieldValue);

	public abstract int getMinUsernameChars();

	public abstract int getMaxUsernamechars();

	public abstract boolean isCaseSensitive();

	public abstract void refreshUserMembership(GWUser user);

	public abstract boolean isUserSearchFieldConfigured();

	public abstract boolean isGroupsProviderConfigured();

	public abstract boolean isEnterpriseUserStoreProviderConfigured();
}
