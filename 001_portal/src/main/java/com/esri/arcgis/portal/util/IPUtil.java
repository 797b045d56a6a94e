/*
 * Resolves host names through InetAddress and probes local ports; every method is static and keeps
 * no state, so each call does fresh name lookups.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Host name and port helpers.
 */
public class IPUtil {

	// canonical (fully qualified) name of the local host
	public static String getFQLocalHost() throws Exception {
		return InetAddress.getLocalHost().getCanonicalHostName();
	}

	// same name ignoring case, or the two names resolve to a common address
	public static boolean isHostIdentical(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		if (a.equalsIgnoreCase(b)) {
			return true;
		}
		// Reached only for names that differ as text; e.g. a host name and an IP literal of one of
		// its addresses match here, while a lookup failure on either name ends in false.
		try {
			InetAddress[] addressesA = InetAddress.getAllByName(a);
			InetAddress[] addressesB = InetAddress.getAllByName(b);
			for (InetAddress x : addressesA) {
				for (InetAddress y : addressesB) {
					if (x.equals(y)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// unknown host
		}
		return false;
	}

	public static String getIPFromHost(String host) throws Exception {
		return InetAddress.getByName(host).getHostAddress();
	}

	// true when a server socket can bind the port
	public static boolean isPortAvailable(int port) {
		try {
			// Any IOException while binding, such as a port already in use, reads as unavailable.
			new ServerSocket(port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
