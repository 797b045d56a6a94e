/* Stand-in for the outside library's Active Directory store: the LDAP store with domain controller settings. */
package com.esri.arcgis.discovery.admin.security.impl;

public class ActiveDirectoryIdentityStore extends LdapIdentityStore {
}
