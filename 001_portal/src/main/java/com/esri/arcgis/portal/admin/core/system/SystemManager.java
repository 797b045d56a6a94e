/*
 * Reads and updates the systemProperties and webAdaptors sections of the site file through the
 * shared SiteManager, reading the file again on each call. Web adaptors are matched by id. An edit
 * rewrites the whole site file.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/** System settings of the site: its properties and web adaptors. */
public class SystemManager {

	private static final String SYSTEM_PROPERTIES = "systemProperties";
	private static final String WEB_ADAPTORS = "webAdaptors";

	private static final Logger LOG = Logger.getLogger(SystemManager.class.getName());

	private final SiteManager site;

	public SystemManager(SiteManager site) {
		this.site = site;
	}

	/** The system properties, null when the site has none. */
	public SystemProperties getSystemProperties() throws Exception {
		JSONObject props = site.readSite().optJSONObject(SYSTEM_PROPERTIES);
		// SystemProperties copies the section through its text, so edits to the result never reach
		// the site file.
		return props == null ? null : new SystemProperties(props);
	}

	public WebAdaptor[] getAllWebAdaptors() throws Exception {
		JSONArray list = site.readSite().optJSONArray(WEB_ADAPTORS);
		if (list == null) {
			// Returns an empty array, never null, when the site has no webAdaptors list.
			return new WebAdaptor[0];
		}
		WebAdaptor[] adaptors = new WebAdaptor[list.length()];
		for (int i = 0; i < list.length(); i++) {
			// getJSONObject throws when an entry of the list is not a JSON object.
			adaptors[i] = WebAdaptor.fromJSON(list.getJSONObject(i));
		}
		return adaptors;
	}

	/**
	 * Replaces the web adaptor with the same id and saves the site.
	 * @param notifyMachines kept for the callers: this site has no other machines to tell
	 */
	public void editWebAdaptor(WebAdaptor webAdaptor, boolean notifyMachines) throws Exception {
		// Holding the SiteManager lock over the read, the change and the write keeps other
		// readSite and writeSite calls from interleaving. readSite and writeSite lock the same
		// object, and Java locks are reentrant, so the nested calls do not block.
		synchronized (site) {
			JSONObject json = site.readSite();
			JSONArray list = json.optJSONArray(WEB_ADAPTORS);
			// A null id, a missing list or no matching entry all fall through to the
			// PortalException below. For example, with entries of ids a and b, editing b replaces
			// index 1 and writes the file once.
			if (list != null && webAdaptor.getId() != null) {
				for (int i = 0; i < list.length(); i++) {
					if (webAdaptor.getId().equals(WebAdaptor.fromJSON(list.getJSONObject(i)).getId())) {
						list.put(i, webAdaptor.toJSON());
						site.writeSite(json);
						return;
					}
				}
			}
		}
		throw new PortalException("No web adaptor with the id " + webAdaptor.getId());
	}

	/** Stand-in: the search index server is not part of this program, so the request is only logged. */
	public void reindex(IndexOptions options, String scope) {
		// IndexOptions has no constants, so options is always logged as null.
		LOG.log(Level.INFO, "Reindex requested: " + options + " " + scope + " (no index server here)");
	}
}
