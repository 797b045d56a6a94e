/*
 * Keeps the site's security configuration, loaded again by each init call, and null until the site
 * is initialized. Unlike GWInfo, failures from the site manager are not wrapped here.
 */
package com.esri.gw.security;

import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

public class GWSecurityRequestHandlerPortalImpl {

	protected SecurityConfig securityConfig;

	// reloads the site's security settings (none when there is no site)
	public void init() {
		SiteManager siteManager = SiteManager.getInstance();
		if (!siteManager.isSiteInitialized()) {
			securityConfig = null;
			return;
		}
		securityConfig = siteManager.getSiteSecurityManager().getSecurityConfig();
	}
}
