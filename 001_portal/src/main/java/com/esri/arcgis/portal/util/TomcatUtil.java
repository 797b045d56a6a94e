/*
 * Controls the web server by running its catalina script from home/bin, and judges liveness from a
 * pid file in the portal's pid directory, which the script writes because CATALINA_PID points at
 * it. Start fails on a nonzero script exit and reports the script's output. Stop runs the script
 * only when the pid file names a live process.
 */
package com.esri.arcgis.portal.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;

/**
 * Starts, stops and checks the web server (Tomcat) through its catalina script.
 */
public class TomcatUtil {

	public static void startServer(String home) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int code = catalina(home, "start", out);
		if (code != 0) {
			throw new Exception("web server start failed (" + code + "): " + out.toString(StandardCharsets.UTF_8.name()).trim());
		}
	}

	// a server that is not running is left alone; the callers kill what is left from the pid files
	public static void stopServer(String home) throws Exception {
		if (!isServerRunning(home)) {
			return;
		}
		catalina(home, "stop", new ByteArrayOutputStream());
	}

	// the pid file exists and names a live process
	public static boolean isServerRunning(String home) throws Exception {
		File pidFile = getPidFile();
		if (!pidFile.isFile()) {
			return false;
		}
		// Empty or non-numeric text in the pid file reads as not running instead of raising an
		// error.
		String text = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim();
		try {
			Optional<ProcessHandle> handle = ProcessHandle.of(Long.parseLong(text));
			return handle.isPresent() && handle.get().isAlive();
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static File getPidFile() {
		return new File(PathFinder.getPidDir(), "tomcat.pid");
	}

	// runs the catalina script with the pid file and the portal home set, waits for it to end
	private static int catalina(String home, String action, ByteArrayOutputStream out) throws Exception {
		File pidFile = getPidFile();
		// In a fresh home the pid directory may not exist yet, and the script needs it to write
		// the pid file.
		pidFile.getParentFile().mkdirs();
		String script = OSUtil.isWindows() ? "catalina.bat" : "catalina.sh";
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(home + File.separator + "bin" + File.separator, script,
				new String[] { action });
		Map<String, String> env = pb.environment();
		env.put("CATALINA_PID", pidFile.getAbsolutePath());
		String portalHome = new File(PathFinder.getPortalHomeDir()).getAbsolutePath();
		String opts = env.get("CATALINA_OPTS");
		// Appends to any existing CATALINA_OPTS instead of replacing them; e.g. -Xmx1g becomes
		// -Xmx1g -Dportal.home=/opt/portal, so the web server resolves the same home as this
		// process.
		env.put("CATALINA_OPTS", (opts == null || opts.isEmpty() ? "" : opts + " ") + "-Dportal.home=" + portalHome);
		pb.redirectErrorStream(true);
		return ProcessUtil.waitForProcessExec(pb, out);
	}
}
