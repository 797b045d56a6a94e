/*
 * Extends the platform's default X509 server-certificate check so that a certificate that fails
 * normal validation can still be accepted when its subject common name, or a DNS or IP subject
 * alternative name, matches a known machine. init() fills machineMap with the local host, each web
 * adaptor's machine name and URL host, and any configured trusted machines. isTrustedCertificate
 * checks that map, then the registered servers in the database, then the service URLs in the
 * account settings. isTrustedUrl and updateTrustedMachineUrl use the same map to filter outbound
 * URLs and to redirect web-adaptor hosts to the local host. The database, environment, account id
 * and settings handler setters must run before init and before any handshake reaches the fallback.
 */
package com.esri.gw.security;

import org.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.gw.PortalEnvironment;
import com.esri.gw.account.AccountSettingsHandler;
import com.esri.gw.data.GWAccountSettings;
import com.esri.gw.data.GWServer;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.util.GWUtil;
import org.json.JSONArray;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalTrustManager implements GWTrustManager {
	
	/**
	 * Static field holding the first X509TrustManager from the default factory. Each new instance
	 * overwrites it, and every wrapper built by getSSLTrustManagers delegates to whichever one was
	 * stored last.
	 */
	private static X509TrustManager trustManager;
	
	/**
	 * Static field rebuilt by each constructor call, so all instances share the most recently
	 * created context.
	 */
	private static SSLContext sslContext;
	
	/**
	 * Keys are either a role prefix plus a host (local host, web adaptor, URL host) or a trusted
	 * machine name used as its own key. Values are lowercased hosts, except trusted-list entries,
	 * which are stored as given. The field stays null until init runs.
	 */
	Map<String, String> machineMap = null;
	/**
	 * Only consulted by isTrustedUrl, and only after the trusted list is enabled; entries are
	 * appended without removing duplicates.
	 */
	List<String> allowedReferers = new ArrayList<String>();
	/**
	 * Becomes true only when init reads a non-empty trusted-machines property. While false,
	 * isTrustedUrl accepts any URL that passes its path check.
	 */
	private boolean trustedListEnabled = false;
	protected PortalEnvironment portalEnvironment;
	protected GWDatabase database;
	protected String defaultAccountId;
	
	AccountSettingsHandler accountSettingsHandler = null;
	/**
	 * Built by init from defaultAccountId, so setDefaultAccountId must be called first.
	 * isTrustedAccountService uses it as the lookup key for account settings.
	 */
	String settingsKey = null;
	
	/**
	 * Type codes as returned by X509Certificate.getSubjectAlternativeNames, where 7 is iPAddress
	 * and 2 is dNSName.
	 */
	private static final int SAN_IP_TYPE = 7;
	private static final int SAN_DNS_TYPE = 2;
	
	private static final Log log = LogFactory.getLog(PortalTrustManager.class);
	
	/**
	 * Prefixes keep map keys apart by source, so updateTrustedMachineUrl can test for a
	 * web-adaptor or URL-host entry without matching trusted-list entries.
	 */
	private static String localHostKey;
	private static String webAdaptorKey;
	private static String urlHostKey;
	
	/**
	 * Passing a null KeyStore makes the factory use the JVM's default trust store. Any failure,
	 * such as an unavailable algorithm, is rethrown unchecked.
	 */
	public PortalTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					trustManager = (X509TrustManager)tm;
					break;
				}
			}
			sslContext = SSLContext.getInstance(strings[17]);
			// The context is initialised with the wrapping manager, so its server checks get the
			// name-based fallback.
			sslContext.init(null, getSSLTrustManagers(), new SecureRandom());
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Tries an exact match against the map values first, then each value against the certificate's
	 * SANs. A machine "host-a" is accepted if "host-a" is a value, or if some value equals a DNS
	 * or IP SAN. init must have run first, because machineMap is read here directly.
	 */
	public boolean isMachineTrusted(String machine, Collection<List<?>> certificateAltNames) {
		Collection<String> values = machineMap.values();
		if (values.contains(machine)) {
			return true;
		}
		for (String machineUrl : values) {
			if (matchesAltName(machineUrl, certificateAltNames)) return true;
		}
		return false;
	}
	
	/**
	 * Lazily builds the map on first use.
	 */
	public String[] getTrustedMachines() {
		if (machineMap == null) init();
		return machineMap.values().toArray(new String[0]);
	}
	
	public PortalEnvironment getPortalEnvironment() {
		return portalEnvironment;
	}

	public void setPortalEnvironment(PortalEnvironment portalEnvironment) {
		this.portalEnvironment = portalEnvironment;
	}

	/**
	 * Returns a new one-element array on each call. Client checks and the accepted-issuer list
	 * pass straight through, and only server checks get the fallback.
	 */
	public TrustManager[] getSSLTrustManagers() {
		TrustManager[] trustManagers = new TrustManager[1];
		trustManagers[0] = new X509TrustManager() {
			
			public X509Certificate[] getAcceptedIssuers() {
				return trustManager.getAcceptedIssuers();
			}
			
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				trustManager.checkClientTrusted(chain, authType);
			}
			
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// When default validation fails, the name checks run, and if they also fail the
				// original exception is rethrown, so the caller sees the default reason.
				try {
					trustManager.checkServerTrusted(chain, authType);
				} catch (CertificateException ex) {
					if (!isTrustedCertificate(chain)) {
						log.error(trustManagerString, ex);
						throw ex;
					}
				}
			}
		};
		return trustManagers;
	}
	
	public SSLContext getSSLContext() {
		return sslContext;
	}
	
	public void init() {
		settingsKey = strings[19] + defaultAccountId + strings[18];
		
		try {
			// Clearing the map keeps the same object, so later lookups see the rebuilt contents.
			if (machineMap != null) machineMap.clear();
			else machineMap = new HashMap<String, String>();
			machineMap.put(localHostKey, IPUtil.getFQLocalHost().toLowerCase());
			trustedListEnabled = false;
			
			// Without a site manager the map holds only the local-host entry, and the trusted list
			// stays disabled.
			if (SiteManager.getInstance() == null) return;
			SystemManager sysManager = null;
			SiteSecurityManager secMgr = null;
			// A failure here is swallowed, and each manager left null just skips its section
			// below.
			try {
				sysManager = SiteManager.getInstance().getSystemManager();
				secMgr = SiteManager.getInstance().getSiteSecurityManager();
			} catch (Exception ex) {
			}

			if (sysManager != null) {
				WebAdaptor[] webAdaptors = sysManager.getAllWebAdaptors();
				for (WebAdaptor webAdaptor : webAdaptors) {
					String machineName = webAdaptor.getMachineName().toLowerCase();
					// A malformed web-adaptor URL reaches the outer catch, which aborts init with
					// an exception.
					String urlHost = new URL(webAdaptor.getURL()).getHost().toLowerCase();
					machineMap.put(webAdaptorKey + machineName, machineName);
					machineMap.put(urlHostKey + urlHost, urlHost);
				}
			}

			if (secMgr == null) return;
			SecurityConfig secCfg = secMgr.getSecurityConfig();
			if (secCfg == null) return;
			JSONObject secProperties = secCfg.getProperties();
			if(secProperties == null || !secProperties.has(strings[21])) return;
			String trustedMachines = secProperties.getString(strings[21]);
			if (trustedMachines == null || trustedMachines.length() == 0) return;
			
			String[] trustedMachineList = trustedMachines.split("");
			if (trustedMachineList.length > 0) trustedListEnabled = true;
			
			for (String trustedMachine : trustedMachineList) {
				if (trustedMachine == null || trustedMachine.length() <= 0) continue;
				// Using the name as both key and value collapses repeated entries into one.
				machineMap.put(trustedMachine, trustedMachine);
			}
		} catch (Exception ex) {
			// Any failure is logged and rethrown unchecked, which can leave the map partly filled.
			log.error(strings[20], ex);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Checks run in order, and the first match wins: the common name and SANs against machineMap,
	 * then each registered server's name, URL host and admin-URL host (each compared to the common
	 * name and to the SANs), then the account's service URLs.
	 */
	private boolean isTrustedCertificate(X509Certificate[] chain) {
		if (chain == null || chain.length == 0) return false;
		
		Principal subjectDN = chain[0].getSubjectDN();
		if (subjectDN == null || subjectDN.getName() == null || subjectDN.getName().length() == 0) return false;
		
		String machine = subjectDN.getName();
		String canonicalName = "";
		// Takes the first item containing the marker and drops its first three characters after
		// trimming. If no item matches, canonicalName stays empty.
		for (String item : machine.split("")) {
			if (item.contains(strings[9])) {
				canonicalName = item.trim().substring(3);
				break;
			}
		}
		
		if (canonicalName.length() < 0) return false;
		canonicalName = canonicalName.toLowerCase();
		
		Collection<List<?>> subjAltNames = null;
		// If the SANs cannot be parsed, they stay null, and only the common-name comparisons can
		// match afterwards.
		try { subjAltNames = chain[0].getSubjectAlternativeNames(); } catch (CertificateParsingException ex) { log.debug(strings[0], ex); }
		
		if (isMachineTrusted(canonicalName, subjAltNames)) {
			log.debug(strings[1]);
			return true;
		}
		
		// Root-registered servers are used when there are any; otherwise the default account's
		// servers are used.
		List<GWServer> servers = getDatabase().getRootRegisteredServers();
		if (servers.size() == 0) servers = getDatabase().getServers(defaultAccountId);
		for (GWServer server : servers) {
			// can be redundant, but try all anyway
			if (server.getName().toLowerCase().equalsIgnoreCase(canonicalName)) {
				log.debug(strings[11]);
				return true;
			}
			
			if (matchesAltName(server.getName(), subjAltNames)) {
				log.debug(strings[8]);
				return true;
			}
			
			try {
				// A malformed URL only skips the check that parses it; it is logged and the next
				// check still runs.
				if (new URL(server.getUrl()).getHost().toLowerCase().equalsIgnoreCase(canonicalName)) {
					log.debug(strings[3]);
					return true;
				}
			} catch (MalformedURLException ex) {
				log.warn(strings[5]);
			}
			
			try {
				if (matchesAltName(new URL(server.getUrl()).getHost(), subjAltNames)) {
					log.debug(strings[4]);
					return true;
				}
			} catch (MalformedURLException ex) {
				log.warn(strings[5]);
			}
			
			try {
				if (new URL(server.getAdminUrl()).getHost().toLowerCase().equalsIgnoreCase(canonicalName)) {
					log.debug(strings[6]);
					return true;
				}
			} catch (MalformedURLException ex) {
				log.warn(strings[7]);
			}

			try {
				if (matchesAltName(new URL(server.getAdminUrl()).getHost(), subjAltNames)) {
					log.debug(strings[2]);
					return true;
				}
			} catch (MalformedURLException ex) {
				log.warn(strings[7]);
			}
		}
		
		if (isTrustedAccountService(canonicalName, subjAltNames)) {
			log.debug(strings[10]);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Rewrites a URL whose host is a known web-adaptor or URL-host entry to use the local hostname
	 * and port. The HTTPS port is chosen when the protocol equals a table entry; otherwise the
	 * HTTP port is used. If the first path segment differs from a fixed segment, it is replaced.
	 * Any exception returns the input unchanged.
	 */
	public URL updateTrustedMachineUrl(URL machineUrl) {
		try {
			String host = machineUrl.getHost().toLowerCase();
			boolean matches = (machineMap.containsKey(urlHostKey + host) || machineMap.containsKey(webAdaptorKey + host));
			if (matches) {
				String localHostname = portalEnvironment.getLocalHostname();
				int port = portalEnvironment.getLocalHTTPPort();
				int sPort = portalEnvironment.getLocalHTTPSPort();
				String path = machineUrl.getFile();
				
				int start = path.indexOf("");
				int end = path.indexOf("", start+1);
				if (!path.substring(start, end).toLowerCase().equals(strings[34]))
					path = strings[34]+path.substring(end);
	            
				machineUrl = new URL(machineUrl.getProtocol()+strings[13]+localHostname+""+(strings[33].equalsIgnoreCase(machineUrl.getProtocol())?sPort:port)+""+path);			
			}
		} catch (Exception ex) {}
		return machineUrl;
	}
	
	public GWDatabase getDatabase() {
		return database;
	}

	public void setDatabase(GWDatabase database) {
		this.database = database;
	}
	
	public String getDefaultAccountId() {
		return defaultAccountId;
	}

	public void setDefaultAccountId(String defaultAccountId) {
		this.defaultAccountId = defaultAccountId;
	}

	/**
	 * Null or empty input is ignored; otherwise every entry is appended to the list.
	 */
	public void updateAllowedReferersList(String[] registeredReferers) {
		if (registeredReferers == null || registeredReferers.length <= 0) return;
		for (String refererUrl : registeredReferers) allowedReferers.add(refererUrl);
	}
	
	public boolean isTrustedUrl(URL url) {
		String path = url.getPath();
		if (path != null) {
			String opName = path.toLowerCase();
			// A path containing either fixed fragment is rejected, even before the trusted-list
			// check.
			if (opName.indexOf(strings[12]) >= 0 || opName.indexOf(strings[15]) >= 0) return false;
		}
	
		if (!trustedListEnabled) return true;
	
		String[] trustedMachines = getTrustedMachines();
		if (trustedMachines != null && trustedMachines.length > 0) {
			for (String trustedMachine  : trustedMachines) {
				// Pattern.quote makes the machine name literal, so dots in a host do not act as
				// wildcards; only the appended table suffix is treated as regex.
				if (url.getHost().matches(Pattern.quote(trustedMachine)+strings[14])) {
					return true;
				}
			}
		}
		
		if (allowedReferers != null) {
			// Builds protocol plus separator plus host, and compares it against each registered
			// referer using the same quoting rule.
			String referer = url.getProtocol()+strings[13]+url.getHost();
			for (String portalUrl : allowedReferers) {
				if (referer.matches(Pattern.quote(portalUrl)+strings[14])) return true;
			}
		}
		
		return false;
	}
	
	public AccountSettingsHandler getAccountSettingsHandler() {
		return accountSettingsHandler;
	}
	
	public void setAccountSettingsHandler(AccountSettingsHandler accountSettingsHandler) {
		this.accountSettingsHandler = accountSettingsHandler;
	}
	
	/**
	 * Checks three account settings sources: print, geocode and geometry. Each has its own try, so
	 * bad JSON in one does not stop the others. Within each source the SANs are tested before the
	 * common name.
	 */
	private boolean isTrustedAccountService(String canonicalName, Collection<List<?>> subjAltNames) {
		try {
			GWAccountSettings accountSettings = accountSettingsHandler.getAccountSettingsFile(settingsKey);
			if (accountSettings == null) return false;
			
			String serviceUrl = null;
			JSONObject jsonObj = null;
			try {
				String printServiceTask = accountSettings.getPrintServiceTask();
				if(!GWUtil.isEmpty(printServiceTask)) {
					jsonObj = new JSONObject(printServiceTask);
					serviceUrl = jsonObj.optString(strings[23]);
					URL u = new URL(serviceUrl);
					if (u != null) {
						String host = u.getHost();
						if (matchesAltName(host, subjAltNames)) {
							log.debug(strings[31]);
							return true;
						}
						if (host.toLowerCase().equals(canonicalName)) {
							log.debug(strings[22]);
							return true;
						}
					}
				}
			} catch(Exception ex) {
				log.warn(strings[29], ex);
			}
			
			jsonObj = null;
			String geocodeService = accountSettings.getGeocodeService();
			if (!GWUtil.isEmpty(geocodeService) && geocodeService.length() > 0) {
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONArray(geocodeService);
					if (jsonArray != null) {
						for(int i = 0; i < jsonArray.length(); i++) {
							// Each array element is parsed as a JSON object string. A bad element
							// ends the geocode loop through the catch, skipping the remaining
							// elements.
							jsonObj = new JSONObject(jsonArray.optString(i));
							serviceUrl = jsonObj.optString(strings[23]);
							URL u = new URL(serviceUrl);
							if (u != null) {
								String host = u.getHost();
								if (matchesAltName(host, subjAltNames)) {
									log.debug(strings[27]);
									return true;
								}
								if (host.toLowerCase().equals(canonicalName)) {
									log.debug(strings[25]);
									return true;
								}
							}
						}
					}
				} catch(Exception ex) {
					log.warn(strings[26], ex);
				}
			}
			
			try {
				String geometryService = accountSettings.getGeometryService();
				if(!GWUtil.isEmpty(geometryService)) {
					jsonObj = new JSONObject(geometryService);
					serviceUrl = jsonObj.optString(strings[23]);
					URL u = new URL(serviceUrl);
					if (u != null) {
						String host = u.getHost();
						if (matchesAltName(host, subjAltNames)) {
							log.debug(strings[32]);
							return true;
						}
						if (host.toLowerCase().equals(canonicalName)) {
							log.debug(strings[28]);
							return true;
						}
					}
				}
			} catch(Exception ex) {
				log.warn(strings[30], ex);
			}
		} catch (Exception ex) {
			log.warn(strings[24], ex);
		}
		return false;
	}
	
	/**
	 * Compares case-insensitively against IP and DNS entries only, and ignores other SAN types.
	 * Any cast or lookup failure is logged, and the method returns false.
	 */
	private static boolean matchesAltName(String name, Collection<List<?>> altNames) {
		try {
			if (altNames == null || GWUtil.isEmpty(name)) return false;
			for (List<?> entry : altNames) {
				if (((Integer)entry.get(0)).intValue() == SAN_IP_TYPE &&
					name.equalsIgnoreCase((String)entry.get(1))) {
					return true;
				} else if (((Integer)entry.get(0)).intValue() == SAN_DNS_TYPE &&
					name.equalsIgnoreCase((String)entry.get(1))) {
					return true;
				}
			}
		} catch (Exception ex) {
			log.warn(strings[16], ex);
		}
		return false;
	}
	
	/**
	 * Filled once by the static initialiser; its indices supply the log messages, keys and URL
	 * fragments used throughout.
	 */
	private static final String[] strings;
	
	private static final String trustManagerString;
	
	// The string table is stored XOR-encoded and decoded once when the class is loaded.
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		strings = decoded;
		localHostKey = decode("");
		webAdaptorKey = decode("");
		urlHostKey = decode("");
		trustManagerString = decodeTrustManagerString("");
	}
	
	/**
	 * XORs each character with a mask that repeats every five positions. A one-character string
	 * gets one extra XOR before the cycle. The result is interned.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6a;
		}
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 81;
				break;
			case 1:
				mask = 109;
				break;
			case 2:
				mask = 105;
				break;
			case 3:
				mask = 19;
				break;
			default:
				mask = 106;
				break;
			}
			chars[index] ^= mask;
		}
		return new String(chars).intern();
	}
	
	/**
	 * Works the same way with a different five-value mask cycle, and has no special case for
	 * one-character strings.
	 */
	private static String decodeTrustManagerString(String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 61;
				break;
			case 1:
				mask = 127;
				break;
			case 2:
				mask = 4;
				break;
			case 3:
				mask = 114;
				break;
			default:
				mask = 127;
				break;
			}
			chars[index] ^= mask;
		}
		return new String(chars).intern();
	}
}
