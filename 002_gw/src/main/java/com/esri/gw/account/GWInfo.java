/*
 * Keeps the site's system properties, loaded again by each init call. The field stays null until
 * the site is initialized.
 */
package com.esri.gw.account;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.gw.GWException;

public class GWInfo {

	protected SystemProperties systemProperties;

	// reloads the site's system properties (none when there is no site)
	public void init() {
		try {
			SiteManager siteManager = SiteManager.getInstance();
			if (!siteManager.isSiteInitialized()) {
				systemProperties = null;
				return;
			}
			systemProperties = siteManager.getSystemManager().getSystemProperties();
		} catch (Exception e) {
			throw new GWException(e.getMessage(), e);
		}
	}
}
