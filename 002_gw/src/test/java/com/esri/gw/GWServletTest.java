/*
 * Tests GWServlet's cache-clearing reply and the portal environment that its init builds from the
 * site configuration. Dynamic proxies stand in for the request and response and answer only
 * parameter lookups, the content type and the writer. clearCache and assertProxyUrl wrap the
 * checks the tests repeat. Each test creates its own test home, so init reads the site.json
 * written there, or finds none.
 */
package com.esri.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.TestHome;
import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.arcgis.portal.util.IPUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.Test;

public class GWServletTest {

	/** A request with these parameters. */
	public static HttpServletRequest request(final Map<String, String> params) {
		// Every other method answers null. That suits void and object returns, but a method with a
		// primitive return type would get a NullPointerException from the proxy when the null is
		// unboxed.
		return (HttpServletRequest) Proxy.newProxyInstance(GWServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameterNames":
						return Collections.enumeration(params.keySet());
					case "getParameter":
						// This lookup uses the exact case. GWUtil.getParamIgnoreCase still works
						// because it takes the actual name from getParameterNames before asking
						// for the value.
						return params.get(args[0]);
					default:
						return null;
					}
				});
	}

	/** A response whose content type and body land in the map. */
	public static HttpServletResponse response(final Map<String, Object> sent) {
		final StringWriter body = new StringWriter();
		// The buffer is stored under body before the proxy exists, so a caller reads the output
		// from the map after the call.
		sent.put("body", body);
		return (HttpServletResponse) Proxy.newProxyInstance(GWServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "setContentType":
						sent.put("type", args[0]);
						return null;
					case "getWriter":
						// Each call wraps the same buffer in a new PrintWriter, so output from
						// several calls ends up in one body.
						return new PrintWriter(body);
					default:
						return null;
					}
				});
	}

	/**
	 * Sends a GET with f set to the format, checks that the reply was typed as JSON, and parses
	 * the body. A body that is not JSON makes the JSONObject constructor throw.
	 */
	private static JSONObject clearCache(GWServlet servlet, String format) throws Exception {
		Map<String, Object> sent = new HashMap<String, Object>();
		servlet.doGet(request(Collections.singletonMap("f", format)), response(sent));
		assertEquals("application/json", sent.get("type"));
		return new JSONObject(sent.get("body").toString());
	}

	// the separators of the proxy URLs are hidden strings: the URL holds its parts in order
	private static void assertProxyUrl(String url, String... parts) {
		// Each part is searched from where the previous one was found, so the order of the parts
		// matters. For parts a then b in xaby, a is found at 1 and b at 2. Because the search
		// starts at the match rather than after it, the same text listed twice can match one spot.
		int at = 0;
		for (String part : parts) {
			at = url.indexOf(part, at);
			assertTrue(url + " lacks " + part, at >= 0);
		}
	}

	/**
	 * A fresh home holds no cache, so both a json and an html format get a JSON reply with success
	 * set to false.
	 */
	@Test
	public void clearCacheWithoutCacheOrJsonFormatAnswersNoSuccess() throws Exception {
		TestHome.create("gw-clear");
		GWServlet servlet = new GWServlet();
		servlet.init();

		assertFalse(clearCache(servlet, "json").getBoolean("success"));
		assertFalse(clearCache(servlet, "html").getBoolean("success"));
	}

	@Test
	public void environmentFromLocalHostWithoutSite() throws Exception {
		TestHome.create("gw-env-local");
		GWServlet servlet = new GWServlet();
		servlet.init();

		// The cast assumes the cache manager's environment is a PortalEnvironment.
		PortalEnvironment env = (PortalEnvironment) servlet.cacheManager.getEnvironment();
		String host = IPUtil.getFQLocalHost();
		// Without site.json, the hostname is the machine's fully qualified name and the ports
		// default to 7080 and 7443.
		assertEquals(host, env.getHostname());
		assertEquals(7080, env.getHTTPPort());
		assertEquals(7443, env.getHTTPSPort());
		assertProxyUrl(env.getProxyServerBaseUrl(), host, "7080");
		assertProxyUrl(env.getProxyServerBaseHttpsUrl(), host, "7443");
	}

	@Test
	public void environmentFromFirstWebAdaptor() throws Exception {
		TestHome.create("gw-env-site");
		// There are two web adaptors. The first supplies the host, its explicit ports 8080 and
		// 8443, and the portal path that both proxy URLs must contain; the second is never used.
		TestHome.write(new ConfigManager().getContentDir() + "/site.json", "{\"systemProperties\": {}, \"securityConfig\": {},"
				+ " \"webAdaptors\": [{\"id\": \"wa1\", \"machineName\": \"web.example.com\", \"machineIP\": \"10.0.0.5\","
				+ " \"url\": \"http://web.example.com:8080/portal/home\", \"httpPort\": 8080, \"httpsPort\": 8443},"
				+ " {\"id\": \"wa2\", \"machineName\": \"other.example.com\", \"url\": \"http://other.example.com/x\"}]}");
		GWServlet servlet = new GWServlet();
		servlet.init();

		PortalEnvironment env = (PortalEnvironment) servlet.cacheManager.getEnvironment();
		assertEquals("web.example.com", env.getHostname());
		assertEquals(8080, env.getHTTPPort());
		assertEquals(8443, env.getHTTPSPort());
		assertProxyUrl(env.getProxyServerBaseUrl(), "web.example.com", "8080", "portal");
		assertProxyUrl(env.getProxyServerBaseHttpsUrl(), "web.example.com", "8443", "portal");
	}

	@Test
	public void environmentFromUrlsWithoutPath() throws Exception {
		TestHome.create("gw-env-root");
		String site = new ConfigManager().getContentDir() + "/site.json";
		TestHome.write(site, "{\"systemProperties\": {}, \"securityConfig\": {},"
				+ " \"webAdaptors\": [{\"id\": \"wa1\", \"machineName\": \"web\", \"url\": \"http://web.example.com:8080\"}]}");
		GWServlet servlet = new GWServlet();
		servlet.init();
		// The hostname comes from the host in the adaptor URL, not from its shorter machineName,
		// and the port comes from the URL because no separate port is given.
		assertEquals("web.example.com", servlet.cacheManager.getEnvironment().getHostname());
		assertEquals(8080, ((PortalEnvironment) servlet.cacheManager.getEnvironment()).getHTTPPort());

		// the key of the portal URL among the system properties is a hidden string
		TestHome.write(site, "{\"systemProperties\": {\"\": \"http://portal.example.com\"}, \"securityConfig\": {}}");
		// A second init on the same servlet replaces the environment with one built from the
		// rewritten site, which has no web adaptors.
		servlet.init();
		assertEquals("portal.example.com", servlet.cacheManager.getEnvironment().getHostname());
		// A URL without a port gives 80, the HTTP default.
		assertEquals(80, ((PortalEnvironment) servlet.cacheManager.getEnvironment()).getHTTPPort());
	}
}
