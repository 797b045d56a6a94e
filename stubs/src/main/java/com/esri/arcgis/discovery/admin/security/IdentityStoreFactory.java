/* Stand-in for the outside library's identity store factory: LDAP and Active Directory role stores. */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore;
import com.esri.arcgis.discovery.admin.security.impl.LdapIdentityStore;

public class IdentityStoreFactory {
	public static RoleStore getRoleStore(IdentityStoreConfig groupStoreConfig) throws AGSSecurityException {
		LdapIdentityStore store = groupStoreConfig.getType() == IdentityStoreType.WINDOWS
				? new ActiveDirectoryIdentityStore() : new LdapIdentityStore();
		store.initialize(groupStoreConfig.getAllProperties());
		return store;
	}
}
