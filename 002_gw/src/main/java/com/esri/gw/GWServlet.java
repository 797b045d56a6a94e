/*
 * Assembles the gateway's objects once in init, and serves every GET and POST by passing the
 * request, wrapped in a GWRequest, to the resulting PortalCacheManager. init builds them in
 * dependency order. The environment is read first because its host name and proxy URLs feed the
 * accounts and the content. One GWDatabase feeds the relation search, the identity store and the
 * trust manager. Every part is then handed to the cache manager, which is stored in the field only
 * once it is fully configured.
 */
package com.esri.gw;

import com.esri.gw.account.AccountSettingsHandler;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.content.GWContent;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.search.GWGroupSearch;
import com.esri.gw.search.GWRelationSearch;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.PortalTrustManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// the web start: builds the gateway's parts and serves clearCache
public class GWServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = LogFactory.getLog(GWServlet.class);

	PortalCacheManager cacheManager;

	@Override
	public void init() throws ServletException {
		PortalEnvironment environment = new PortalEnvironment();
		environment.init();

		GWDatabase database = new GWDatabase();
		// This single database instance is shared by the relation search, the identity store and
		// the trust manager.
		GWRelationSearch relationSearch = new GWRelationSearch(database);

		GWIdentityStoreProviderImpl identityStoreProvider = new GWIdentityStoreProviderImpl();
		identityStoreProvider.setDatabase(database);
		identityStoreProvider.setRelationSearch(relationSearch);
		identityStoreProvider.setGroupSearch(new GWGroupSearch());
		// init runs only after all three dependencies have been set.
		identityStoreProvider.init();

		// without a trust manager when it cannot be made here
		PortalTrustManager trustManager = null;
		try {
			trustManager = new PortalTrustManager();
			trustManager.setPortalEnvironment(environment);
			trustManager.setDatabase(database);
			trustManager.setDefaultAccountId(GWIdentityStoreProviderImpl.DEFAULT_ACCOUNT_ID);
			trustManager.setAccountSettingsHandler(new AccountSettingsHandler());
			trustManager.init();
		} catch (RuntimeException e) {
			LOG.error("The trust manager could not be started, going on without it", e);
			trustManager = null;
		}

		GWInfo gwInfo = new GWInfo();
		gwInfo.init();

		GWAccounts accounts = new GWAccounts();
		// The host name and proxy URLs are copied as values at this point, as the environment's
		// init above read them.
		accounts.setPortalHostname(environment.getHostname());

		GWContent content = new GWContent();
		content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
		content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());

		GWSecurityRequestHandlerPortalImpl securityRequestHandler = new GWSecurityRequestHandlerPortalImpl();
		securityRequestHandler.init();

		PortalCacheManager manager = new PortalCacheManager();
		manager.setEnvironment(environment);
		manager.setGwInfo(gwInfo);
		manager.setAccounts(accounts);
		manager.setContent(content);
		manager.setTrustManager(trustManager);
		manager.setSecurityRequestHandler(securityRequestHandler);
		manager.setIdentityStoreProvider(identityStoreProvider);
		// The field is assigned last, so it is set only after every setter on the manager has run.
		cacheManager = manager;
		LOG.info("Gateway started, host " + environment.getHostname());
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		cacheManager.clearCache(request, response, new GWRequest(request));
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET.
		cacheManager.clearCache(request, response, new GWRequest(request));
	}
}
