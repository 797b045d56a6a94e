/*
 * Works out the host names, ports and proxy base URLs of the portal from the site's system
 * properties, its first web adaptor, or the local machine. init must run before the hostname and
 * proxy URL getters return anything set; it picks one source in priority order and fills the
 * shared fields. Each init helper throws RuntimeException on failure. getLocalHostname and
 * getGatewayURL read system properties lazily and keep what they read in fields, and
 * getSystemProperty gives generic read access that returns null whenever the site or its
 * properties are unavailable.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalEnvironment implements GWEnvironment {

	public static final String DEFAULT_CONTEXT_NAME = "";
	/**
	 * Local ports used when the site is not initialized or the system properties lack a port
	 * entry.
	 */
	private static final int DEFAULT_LOCAL_HTTP_PORT = 7080;
	private static final int DEFAULT_LOCAL_HTTPS_PORT = 7443;
	private static final Log LOG = LogFactory.getLog(PortalEnvironment.class);
	/**
	 * Public ports start at 80 and 443 and are overwritten by the init helpers.
	 */
	private int httpPort;
	private int httpsPort;
	/**
	 * Host plus any non-default port plus the context name; feeds the proxy base URLs.
	 */
	private String portalHostname;
	private String portalHttpsHostname;
	private String hostname;
	protected boolean serviceDirectoryDisabled;
	/**
	 * Caches the local host name, but only when it came from a system property.
	 */
	protected String portalLocalHostname;
	private String gatewayUrl;
	private int localHttpPort;
	private int localHttpsPort;

	private static final String[] STRINGS;

	static {
		STRINGS = new String[] {
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode("") };
	}

	// Reverses the XOR obfuscation applied to the string constants.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 23;
				break;
			case 1:
				key = 50;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 96;
				break;
			default:
				key = 18;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public PortalEnvironment() {
		this.httpPort = 80;
		this.httpsPort = 443;
		this.portalHostname = null;
		this.portalHttpsHostname = null;
		this.hostname = null;
		this.serviceDirectoryDisabled = false;
		this.portalLocalHostname = null;
		this.gatewayUrl = null;
		this.localHttpPort = DEFAULT_LOCAL_HTTP_PORT;
		this.localHttpsPort = DEFAULT_LOCAL_HTTPS_PORT;
	}

	@Override
	public void init() {
		try {
			// Before the site exists, local-host defaults are the only source available.
			if (!SiteManager.getInstance().isSiteInitialized()) {
				initFromLocalHost();
				return;
			}
			SiteSecurityManager ssm = SiteManager.getInstance().getSiteSecurityManager();
			if (ssm != null) {
				try {
					this.serviceDirectoryDisabled = ssm.getSecurityConfig().getProperties().optBoolean(STRINGS[3], false);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			SystemManager sysMgr = SiteManager.getInstance().getSystemManager();
			SystemProperties sysProps = sysMgr.getSystemProperties();
			if (sysProps != null) {
				// Missing port entries fall back to 7080 and 7443.
				this.localHttpPort = sysProps.optInt(STRINGS[2], DEFAULT_LOCAL_HTTP_PORT);
				this.localHttpsPort = sysProps.optInt(STRINGS[4], DEFAULT_LOCAL_HTTPS_PORT);
			}
			// An explicit URL property takes precedence, then the first web adaptor, then the
			// local host.
			if ((sysProps != null) && (sysProps.has(STRINGS[5]))) {
				initFromUrl(sysProps.getString(STRINGS[5]));
			} else {
				WebAdaptor[] adaptors = sysMgr.getAllWebAdaptors();
				if (adaptors.length > 0)
					initFromWebAdaptor(adaptors[0]);
				else
					initFromLocalHost();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getLocalHostname() {
		try {
			// Only the property value is stored; the IPUtil fallback is not cached, so it is
			// queried again on every call until the property appears.
			if (this.portalLocalHostname != null) {
				return this.portalLocalHostname;
			}
			SystemManager sysMgr = SiteManager.getInstance().getSystemManager();
			SystemProperties sysProps = sysMgr.getSystemProperties();
			if ((sysProps != null) && (sysProps.has(STRINGS[11]))) {
				this.portalLocalHostname = sysProps.getString(STRINGS[11]);
				return this.portalLocalHostname;
			}
			return IPUtil.getFQLocalHost();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getHostname() {
		return this.hostname;
	}

	public String getPortalHostname() {
		return this.portalHostname;
	}

	public int getLocalHTTPPort() {
		return this.localHttpPort;
	}

	public int getLocalHTTPSPort() {
		return this.localHttpsPort;
	}

	@Override
	public String getProxyServerBaseUrl() {
		// Built from portalHostname, so it reflects whatever the last init call set.
		return STRINGS[13] + this.portalHostname + STRINGS[7];
	}

	@Override
	public String getProxyServerBaseHttpsUrl() {
		return STRINGS[8] + this.portalHttpsHostname + STRINGS[7];
	}

	public int getHTTPPort() {
		return this.httpPort;
	}

	public int getHTTPSPort() {
		return this.httpsPort;
	}

	public String getPortalHttpsHostname() {
		String httpsHostname;
		// When the portal hostname contains the local HTTP port followed by STRINGS[12], an HTTPS
		// form is built with the local HTTPS port; otherwise the portal hostname is returned
		// unchanged. getPortalHostname must already be set.
		if (getPortalHostname().indexOf(getLocalHTTPPort() + STRINGS[12]) != -1) {
			String tmpHostname = getPortalHostname();
			httpsHostname = tmpHostname.substring(0, tmpHostname.indexOf(""));
			httpsHostname = httpsHostname + "" + getLocalHTTPSPort() + STRINGS[12];
		} else {
			httpsHostname = getPortalHostname();
		}
		return httpsHostname;
	}

	public void setPortalHostname(String hostname) {
	}

	public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
	}

	public void setProxyServerBaseHttpsUrl(String proxyServerBaseUrlHttps) {
	}

	public boolean isServiceDirectoryDisabled() {
		return this.serviceDirectoryDisabled;
	}

	@Override
	public void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled) {
		this.serviceDirectoryDisabled = serviceDirectoryDisabled;
	}

	public String getGatewayURL() {
		try {
			// A null or empty cached value triggers a reload from system properties; null is
			// returned while the site is uninitialized or has no properties.
			if ((this.gatewayUrl == null) || (this.gatewayUrl.isEmpty())) {
				SiteManager siteMgr = SiteManager.getInstance();
				if (!siteMgr.isSiteInitialized()) {
					return null;
				}
				SystemManager sysMgr = siteMgr.getSystemManager();
				SystemProperties sysProps = sysMgr.getSystemProperties();
				if (sysProps == null) {
					return null;
				}
				this.gatewayUrl = sysProps.getString(STRINGS[6]);
			}
			return this.gatewayUrl;
		} catch (Exception e) {
			// Errors are logged at debug level and yield null, leaving the field unset so the next
			// call retries.
			LOG.debug(e.getLocalizedMessage(), e);
		}
		return null;
	}

	private void initFromLocalHost() {
		try {
			// Ports are forced to 7080 and 7443, ignoring any system-property values.
			this.hostname = IPUtil.getFQLocalHost();
			this.httpPort = DEFAULT_LOCAL_HTTP_PORT;
			this.httpsPort = DEFAULT_LOCAL_HTTPS_PORT;
			this.portalHostname = (this.hostname + "" + this.httpPort + "" + "");
			this.portalHttpsHostname = (this.hostname + "" + this.httpsPort + "" + "");
		} catch (Exception e) {
			LOG.error(STRINGS[0], e);
			throw new RuntimeException(e);
		}
	}

	private void initFromUrl(String portalUrl) {
		try {
			URL url = new URL(portalUrl);
			// When the protocol matches STRINGS[10] and the URL gives a port, only httpsPort
			// changes and httpPort keeps its earlier value; for other protocols an explicit port
			// changes only httpPort.
			if (url.getProtocol().equalsIgnoreCase(STRINGS[10])) {
				if (url.getPort() == -1) {
					this.httpsPort = 443;
					this.httpPort = 80;
				}
				else {
					this.httpsPort = url.getPort();
				}
			} else if (url.getPort() == -1) {
				this.httpPort = 80;
				this.httpsPort = 443;
			}
			else {
				this.httpPort = url.getPort();
			}
			this.hostname = url.getHost();
			// The context name is the first path segment: a path of /ctx/home gives uri ctx/home,
			// slashInx 3 and contextName ctx, and an empty path gives an empty context name.
			String uri = url.getPath().isEmpty() ? "" : url.getPath().substring(1);
			int slashInx = uri.indexOf('/');
			String contextName = uri;
			if (slashInx > 0) {
				contextName = uri.substring(0, slashInx);
			}
			this.portalHostname = this.hostname;
			// A port is appended only when it differs from 80 for HTTP or 443 for HTTPS.
			if (this.httpPort != 80) {
				this.portalHostname += "" + this.httpPort;
			}
			this.portalHostname += "" + contextName;
			this.portalHttpsHostname = this.hostname;
			if (this.httpsPort != 443) {
				this.portalHttpsHostname += "" + this.httpsPort;
			}
			this.portalHttpsHostname += "" + contextName;
		} catch (Exception e) {
			LOG.error(STRINGS[9], e);
			throw new RuntimeException(e);
		}
	}

	private void initFromWebAdaptor(WebAdaptor adaptor) {
		try {
			URL url = new URL(adaptor.getURL());
			if (url.getProtocol().equalsIgnoreCase(STRINGS[10])) {
				if (url.getPort() == -1) {
					this.httpsPort = 443;
					this.httpPort = 80;
				}
				else {
					// Same port rules as initFromUrl, except that with an explicit port the other
					// protocol's port is taken from the adaptor instead of being kept.
					this.httpsPort = url.getPort();
					this.httpPort = adaptor.getHttpPort();
				}
			} else if (url.getPort() == -1) {
				this.httpPort = 80;
				this.httpsPort = 443;
			}
			else {
				this.httpPort = url.getPort();
				this.httpsPort = adaptor.getHttpsPort();
			}
			this.hostname = url.getHost();
			String uri = url.getPath().isEmpty() ? "" : url.getPath().substring(1);
			int slashInx = uri.indexOf('/');
			String contextName = uri;
			if (slashInx > 0) {
				contextName = uri.substring(0, slashInx);
			}
			this.portalHostname = this.hostname;
			if (this.httpPort != 80) {
				this.portalHostname += "" + this.httpPort;
			}
			this.portalHostname += "" + contextName;
			this.portalHttpsHostname = this.hostname;
			if (this.httpsPort != 443) {
				this.portalHttpsHostname += "" + this.httpsPort;
			}
			this.portalHttpsHostname += "" + contextName;
		} catch (Exception e) {
			LOG.error(STRINGS[14], e);
			throw new RuntimeException(e);
		}
	}

	public String getSystemProperty(String propName) {
		try {
			SiteManager siteMgr = SiteManager.getInstance();
			if (!siteMgr.isSiteInitialized()) {
				return null;
			}
			SystemManager sysMgr = siteMgr.getSystemManager();
			SystemProperties sysProps = sysMgr.getSystemProperties();
			if (sysProps == null) {
				return null;
			}
			// Any exception is swallowed and null returned, the same as an uninitialized site or
			// absent properties.
			return sysProps.optString(propName);
		} catch (Exception e) {
		}
		return null;
	}

	public String getKeyStorePath() {
		// Joins the portal SSL directory and the default keystore file name with the platform
		// separator.
		return PathFinder.getSSLDir() + File.separator + SSLManager.DEFAULT_KS_FILE;
	}

	public String getKeyStorePassword() {
		return STRINGS[15];
	}

	public String getSAMLCertAlias() {
		return STRINGS[1];
	}
}
