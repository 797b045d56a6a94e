/* Stand-in for the outside library's Windows domain controller lookup: there is none on this host. */
package com.esri.arcgis.discovery.admin.security.util;

public class DCUtil {
	public static void initialize(String domain) {
		// nothing to set up: no lookup is done here
	}

	public static DCInfo getDCInfo() throws Exception {
		throw new UnsupportedOperationException("no domain controller lookup on this host");
	}
}
