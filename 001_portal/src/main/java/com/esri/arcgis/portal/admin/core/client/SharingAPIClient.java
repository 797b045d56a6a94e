/*
 * Keeps a config store connection and turns each registered-apps update request into one INFO log
 * entry. The entry names the app ids, the replace flag and the store URL. Nothing else is changed.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Client of the sharing API, over the config store connection. */
public class SharingAPIClient {

	private static final Logger LOG = Logger.getLogger(SharingAPIClient.class.getName());

	private final ConfigStoreConnection conn;

	public SharingAPIClient(ConfigStoreConnection conn) {
		this.conn = conn;
	}

	/** Stand-in: the sharing API's app registry is not part of this program, so the request is only logged. */
	public void updateDBRegisteredApps(String[] appIds, boolean replace) {
		// A null appIds is logged as all. A null connection is logged as a null store instead of
		// throwing.
		LOG.log(Level.INFO, "Registered apps update requested: " + (appIds == null ? "all" : Arrays.toString(appIds))
				+ ", replace " + replace + ", store " + (conn == null ? null : conn.optString(ConfigStoreConnection.URL, null))
				+ " (no app registry here)");
	}
}
