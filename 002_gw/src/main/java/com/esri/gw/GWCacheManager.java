/*
 * Contract for the object that answers the gateway servlet's GET and POST requests by clearing a
 * cache and writing the response.
 */
package com.esri.gw;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface GWCacheManager {

	// clears the cache named in the request and answers it
	void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest);
}
