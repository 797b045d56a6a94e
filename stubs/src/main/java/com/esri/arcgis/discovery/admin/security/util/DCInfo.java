/* Stand-in for the outside library's domain controller info: its LDAP URL. */
package com.esri.arcgis.discovery.admin.security.util;

public class DCInfo {
	public String ldapURL;
}
