/*
 * Exercises HAPlugin on disk and on real processes. Each test first creates its own home through
 * TestHome, then drives the plugin and checks the resulting files, processes, servers or site
 * content. Helpers from ProcessMonitorTest supply the victim process and the interval map.
 */
package com.esri.arcgis.portal.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.TestHome;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.junit.Test;

public class HAPluginTest {

	private static HAPlugin loaded() throws Exception {
		HAPlugin plugin = new HAPlugin();
		// Loads the plugin with a check interval of ten minutes, in the map form that
		// ProcessMonitorTest.interval builds.
		plugin.load(ProcessMonitorTest.interval("10"), new NodeAgentContext());
		return plugin;
	}

	@Test
	public void startKillsTerminationFileProcesses() throws Exception {
		TestHome.create("ha-start");
		Process victim = ProcessMonitorTest.startVictim();
		try {
			loaded().start();
			// Polling allows the kill and the file removal to finish after start has returned.
			assertTrue(TestHome.waitFor(20, () -> !victim.isAlive()));
			assertTrue(TestHome.waitFor(20, () -> !PathFinder.getProcessTerminationFile().exists()));
			assertFalse(new File(PathFinder.getPidDir(), "victim.pid").exists());
		} finally {
			victim.destroyForcibly();
		}
	}

	@Test
	public void stopStopsWebServerAndDatabase() throws Exception {
		TestHome.create("ha-stop");
		TestHome.linkTomcat();
		TestHome.startPostgres();
		TomcatUtil.startServer(PathFinder.getWebServerHomeDir());

		// This plugin is stopped without ever being started, so stop must find both servers from
		// the home's pid file and database config, not from state kept by start.
		loaded().stop();

		assertFalse(TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir()));
		assertFalse(TestHome.isPostgresRunning());
	}

	@Test
	public void stopEndsTheMonitor() throws Exception {
		TestHome.create("ha-stop-monitor");
		HAPlugin plugin = new HAPlugin();
		plugin.load(ProcessMonitorTest.interval("0"), new NodeAgentContext());
		// A snapshot of the threads taken before start lets the test tell the monitor apart by its
		// HaMonitorThread class among the threads that appear afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		plugin.start();
		Thread monitor = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getClass().getSimpleName().equals("HaMonitorThread")).findFirst().get();
		plugin.stop();
		monitor.join(20000);
		assertFalse(monitor.isAlive());
	}

	@Test
	public void getAndSetPropertyOfPropertiesFile() throws Exception {
		File home = TestHome.create("ha-properties");
		String file = new File(home, "nodes.properties").getPath();
		TestHome.write(file, "# nodes\nprimary=a.example.com\n");

		assertEquals("a.example.com", HAPlugin.getProperty(file, "primary"));
		HAPlugin.setProperty(file, "primary", "b.example.com");
		assertEquals("b.example.com", HAPlugin.getProperty(file, "primary"));
		// The two-argument form throws PortalException for a missing key, while passing false
		// returns null instead.
		assertEquals(null, HAPlugin.getProperty(file, "standby", false));
		try {
			HAPlugin.getProperty(file, "standby");
			fail("a missing key was read");
		} catch (PortalException expected) {
		}
		String missing = new File(home, "missing.properties").getPath();
		try {
			HAPlugin.getProperty(missing, "primary");
			fail("a missing file was read");
		} catch (PortalException expected) {
		}
		try {
			HAPlugin.setProperty(missing, "primary", "c");
			fail("a missing file was written");
		} catch (PortalException expected) {
		}
	}

	@Test
	public void updateWebAdaptorSavesFirstAdaptor() throws Exception {
		TestHome.create("ha-webadaptor");
		// site.json lives in ConfigManager's content dir in this home, and the file does not exist
		// yet.
		File site = new File(new ConfigManager().getContentDir(), "site.json");
		try {
			loaded().updateWebAdaptor();
			fail("updated without a site");
		} catch (PortalException expected) {
		}
		TestHome.write(site.getPath(), "{\"webAdaptors\": []}");
		try {
			loaded().updateWebAdaptor();
			fail("updated without a web adaptor");
		} catch (Exception expected) {
			// An empty adaptor list must fail with an exception other than PortalException, unlike
			// a missing site.
			assertFalse(expected instanceof PortalException);
		}

		TestHome.write(site.getPath(), "{\"webAdaptors\": [{\"id\": \"wa1\", \"machineName\": \"web.example.com\","
				+ " \"machineIP\": \"10.0.0.5\", \"url\": \"https://web.example.com/portal\", \"httpPort\": 80, \"httpsPort\": 443}]}");
		// Resetting the modification time to 0 lets the later check prove that updateWebAdaptor
		// rewrote the file.
		site.setLastModified(0);
		loaded().updateWebAdaptor();

		assertTrue(site.lastModified() > 0);
		// SiteManager then reports the saved adaptor, read back with its id, URL and HTTPS port
		// intact.
		WebAdaptor wa = SiteManager.getInstance().getSystemManager().getAllWebAdaptors()[0];
		assertEquals("wa1", wa.getId());
		assertEquals("https://web.example.com/portal", wa.getURL());
		assertEquals(443, wa.getHttpsPort());
	}
}
