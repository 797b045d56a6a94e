/*
 * Handles a JSON request to reload one of three named gateway caches by re-running the init
 * methods of the collaborators tied to that cache. The collaborators are injected through the
 * setters and shared with the rest of the gateway, so a reload changes state that other request
 * handlers see. clearCache reads one request parameter, parses it as JSON, picks a cache by
 * case-insensitive name match, and writes a success or failure JSON object to the response.
 * Failures are logged and reported in that response rather than rethrown.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.content.GWContent;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import org.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalCacheManager implements GWCacheManager {

	private static final Log LOG = LogFactory.getLog(PortalCacheManager.class);

	/**
	 * Names of the caches clearCache can reload, matched against the request ignoring case.
	 */
	private static final String ENVIRONMENT_CACHE;
	private static final String SECURITY_CACHE;
	private static final String IDENTITY_CACHE;

	protected GWInfo gwInfo;
	public GWAccounts accounts;
	protected GWEnvironment environment;
	protected GWContent content;
	protected GWTrustManager trustManager;
	protected GWSecurityRequestHandlerPortalImpl securityRequestHandler;
	protected GWIdentityStoreProviderImpl identityStoreProvider;
	/**
	 * Message texts and parameter and key names used by clearCache, looked up by position; index 2
	 * serves both as the request parameter name and as the key of the nested object inside that
	 * parameter's JSON.
	 */
	private static final String[] STRINGS;

	static {
		ENVIRONMENT_CACHE = decode("");
		SECURITY_CACHE = decode("");
		IDENTITY_CACHE = decode("");
		STRINGS = new String[] {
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
		// Each character is XORed with one of five keys, chosen by its index mod 5, so the key
		// pattern repeats every five characters; applying the same XOR twice restores a character.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 126;
				break;
			case 1:
				key = 90;
				break;
			case 2:
				key = 29;
				break;
			case 3:
				key = 93;
				break;
			default:
				key = 65;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

	public void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest) {
		try {
			// Only the JSON format is accepted; any other format throws, which the catch below
			// turns into a failure response.
			GWMacros.throwInvalidFormatHE(gwRequest.getFormat(), new GWFormat[] { GWFormat.json });
			String paramValue = GWUtil.getParamIgnoreCase(STRINGS[2], request);
			// A missing or empty parameter gets a failure response carrying STRINGS[1], and no
			// cache is touched.
			if (GWUtil.isEmpty(paramValue)) {
				JSONObject result = GWUtil.successJson(false, STRINGS[1]);
				JSONUtil.jsonObjectResponse(result, request, response);
				return;
			}
			// Malformed JSON or a missing nested key throws here and ends in the generic failure
			// response.
			JSONObject json = new JSONObject(paramValue);
			String cache = json.getJSONObject(STRINGS[2]).getString(STRINGS[5]);

			// The environment must be re-initialized first, because the account hostname and both
			// content proxy base URLs are copied out of it on the next lines; the trust manager is
			// re-initialized last.
			if ((!GWUtil.isEmpty(cache)) && (cache.equalsIgnoreCase(ENVIRONMENT_CACHE))) {
				environment.init();
				gwInfo.init();
				accounts.setPortalHostname(environment.getHostname());
				content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
				content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());
				trustManager.init();
				JSONObject result = GWUtil.successJson(true, null);
				JSONUtil.jsonObjectResponse(result, request, response);
			} else if ((!GWUtil.isEmpty(cache)) && (cache.equalsIgnoreCase(SECURITY_CACHE))) {
				// The service-directory flag is re-read straight from the site security config
				// (false when absent) and pushed into the environment without a full
				// environment.init, then the request handler, trust manager and identity store are
				// re-initialized.
				boolean serviceDirectoryDisabled = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig().getProperties().optBoolean(STRINGS[0], false);
				environment.setServiceDirectoryDisabled(serviceDirectoryDisabled);
				securityRequestHandler.init();
				trustManager.init();
				identityStoreProvider.init();
				JSONObject result = GWUtil.successJson(true, null);
				JSONUtil.jsonObjectResponse(result, request, response);
			} else if ((!GWUtil.isEmpty(cache)) && (cache.equalsIgnoreCase(IDENTITY_CACHE))) {
				// Unlike the security branch, the identity store is re-initialized before the
				// security request handler.
				identityStoreProvider.init();
				securityRequestHandler.init();
				JSONObject result = GWUtil.successJson(true, null);
				JSONUtil.jsonObjectResponse(result, request, response);
			} else {
				// An unrecognized cache name gets the same failure response as an empty parameter.
				JSONObject result = GWUtil.successJson(false, STRINGS[1]);
				JSONUtil.jsonObjectResponse(result, request, response);
			}
		} catch (Exception e) {
			// Any exception is logged and answered with the STRINGS[4] failure; if writing that
			// response also fails, the error is only logged, so the caller never receives an
			// exception.
			LOG.warn(STRINGS[3], e);
			try {
				JSONObject result = GWUtil.successJson(false, STRINGS[4]);
				JSONUtil.jsonObjectResponse(result, request, response);
			} catch (IOException ex) {
				LOG.warn(STRINGS[3], ex);
			} catch (ServletException ex) {
				LOG.warn(STRINGS[3], ex);
			}
		}
	}

	public GWInfo getGwInfo() {
		return gwInfo;
	}

	public void setGwInfo(GWInfo gwInfo) {
		this.gwInfo = gwInfo;
	}

	public GWAccounts getAccounts() {
		return accounts;
	}

	public void setAccounts(GWAccounts accounts) {
		this.accounts = accounts;
	}

	public GWEnvironment getEnvironment() {
		return environment;
	}

	public void setEnvironment(GWEnvironment environment) {
		this.environment = environment;
	}

	public GWContent getContent() {
		return content;
	}

	public void setContent(GWContent content) {
		this.content = content;
	}

	public GWTrustManager getTrustManager() {
		return trustManager;
	}

	public void setTrustManager(GWTrustManager trustManager) {
		this.trustManager = trustManager;
	}

	public GWSecurityRequestHandlerPortalImpl getSecurityRequestHandler() {
		return securityRequestHandler;
	}

	public void setSecurityRequestHandler(GWSecurityRequestHandlerPortalImpl securityRequestHandler) {
		this.securityRequestHandler = securityRequestHandler;
	}

	public GWIdentityStoreProviderImpl getIdentityStoreProvider() {
		return identityStoreProvider;
	}

	public void setIdentityStoreProvider(GWIdentityStoreProviderImpl identityStoreProvider) {
		this.identityStoreProvider = identityStoreProvider;
	}
}
