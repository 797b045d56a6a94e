/* Stand-in for the outside library's security utilities: JDBC URL splitting. */
package com.esri.arcgis.discovery.admin.security.util;

import java.util.ArrayList;
import java.util.List;

public class Util {
	// host:port entries of a URL such as jdbc:postgresql://h1:5432,h2:5433/db?x=y
	public static List<String> splitJDBCUrlsIntoServers(String jdbcUrl) {
		List<String> servers = new ArrayList<String>();
		int start = jdbcUrl.indexOf("//");
		if (start < 0)
			return servers;
		start += 2;
		int end = start;
		while (end < jdbcUrl.length() && jdbcUrl.charAt(end) != '/' && jdbcUrl.charAt(end) != '?')
			end++;
		for (String server : jdbcUrl.substring(start, end).split(",")) {
			if (!server.isEmpty())
				servers.add(server);
		}
		return servers;
	}
}
