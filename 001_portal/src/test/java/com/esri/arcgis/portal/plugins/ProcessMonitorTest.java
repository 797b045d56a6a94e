/*
 * Tests ProcessMonitor's load, start and stop on real processes, and supplies startVictim and
 * interval, which HAPluginTest also uses. The monitor and victim fields hold those of the current
 * test, so tearDown stops and kills them even when an assertion fails, and no monitor thread or
 * sleep process outlives the test.
 */
package com.esri.arcgis.portal.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.TestHome;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class ProcessMonitorTest {

	private ProcessMonitor monitor;
	private Process victim;

	/** Starts a process whose pid file is named victim.pid, and lists it in the termination file. */
	static Process startVictim() throws Exception {
		// A long sleep gives a live process that can be found through the pid directory; the
		// termination file lists victim, the name its pid file starts with.
		Process p = new ProcessBuilder("sleep", "600").start();
		TestHome.write(PathFinder.getPidDir() + "/victim.pid", String.valueOf(p.pid()));
		TestHome.write(PathFinder.getProcessTerminationFile().getPath(), "victim\n");
		return p;
	}

	static Map<String, String> interval(String minutes) {
		// the interval's key is a hidden string
		return new HashMap<String, String>(Collections.singletonMap("", minutes));
	}

	@After
	public void tearDown() throws Exception {
		if (monitor != null) {
			monitor.stop();
		}
		if (victim != null) {
			victim.destroyForcibly();
		}
	}

	@Test
	public void loadReadsCheckIntervalInMinutes() throws Exception {
		TestHome.create("monitor-load");
		ProcessMonitor loaded = new ProcessMonitor();
		loaded.load(interval("3"), new NodeAgentContext());
		Field f = ProcessMonitor.class.getDeclaredField("checkInterval");
		f.setAccessible(true);
		// e.g. interval 3 gives 3 × 60 × 1000 = 180000, so checkInterval holds milliseconds.
		assertEquals(3 * 60 * 1000L, f.getLong(loaded));
	}

	@Test
	public void startKillsTerminationFileProcessesAndStartsWebServer() throws Exception {
		TestHome.create("monitor-start");
		TestHome.linkTomcat();
		victim = startVictim();
		monitor = new ProcessMonitor();
		monitor.load(interval("10"), new NodeAgentContext());
		monitor.start();

		assertTrue(TestHome.waitFor(20, () -> !victim.isAlive()));
		assertTrue(TestHome.waitFor(20, () -> !PathFinder.getProcessTerminationFile().exists()));
		assertFalse(new File(PathFinder.getPidDir(), "victim.pid").exists());
		// Allows up to 60 seconds for the web server that start launches to come up and record a
		// live pid.
		assertTrue(TestHome.waitFor(60, () -> TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())));
	}

	@Test
	public void startAfterStopMonitorsAgain() throws Exception {
		TestHome.create("monitor-restart");
		monitor = new ProcessMonitor();
		monitor.load(interval("10"), new NodeAgentContext());
		monitor.start();
		monitor.stop();
		victim = startVictim();
		// The victim is created only after the first stop, so only the second start's monitoring
		// can kill it.
		monitor.start();

		assertTrue(TestHome.waitFor(20, () -> !victim.isAlive()));
	}

	@Test
	public void stopStopsWebServerAndDatabase() throws Exception {
		TestHome.create("monitor-stop");
		TestHome.linkTomcat();
		TestHome.startPostgres();
		TomcatUtil.startServer(PathFinder.getWebServerHomeDir());
		assertTrue(TestHome.isPostgresRunning());
		assertTrue(TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir()));

		ProcessMonitor stopping = new ProcessMonitor();
		// The empty map gives no interval, and the monitor is stopped without being started; stop
		// must still reach both servers.
		stopping.load(new HashMap<String, String>(), new NodeAgentContext());
		stopping.stop();

		assertFalse(TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir()));
		assertFalse(TestHome.isPostgresRunning());
	}
}
