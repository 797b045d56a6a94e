/*
 * Drives the pg_ctl under dbHome/bin through ProcessUtil, merging its stderr into stdout so a
 * failure can quote the tool's output in the exception. Stop checks status both before and after
 * the stop command, so it tolerates a server that is already down, or one that went down even
 * though pg_ctl returned a nonzero code.
 */
package com.esri.arcgis.portal.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Starts, stops and checks a PostgreSQL server through its pg_ctl.
 */
public class PostgresUtil {

	public static void startServer(String dbHome, String dataDir, String logFile, int port) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With -w, pg_ctl waits until the server is up, so exit code 0 means started; -o passes
		// the port option to the server process.
		int code = pgCtl(dbHome, new String[] { "start", "-D", dataDir, "-l", logFile, "-o", "-p " + port, "-w" }, out);
		if (code != 0) {
			throw new Exception("pg_ctl start failed (" + code + "): " + out.toString(StandardCharsets.UTF_8.name()).trim());
		}
	}

	// a server that is not running is no error
	public static void stopServer(String dbHome, String dataDir, int port) throws Exception {
		if (!isServerRunning(dbHome, dataDir, port)) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int code = pgCtl(dbHome, new String[] { "stop", "-D", dataDir, "-m", "fast", "-w" }, out);
		if (code != 0 && isServerRunning(dbHome, dataDir, port)) {
			throw new Exception("pg_ctl stop failed (" + code + "): " + out.toString(StandardCharsets.UTF_8.name()).trim());
		}
	}

	public static boolean isServerRunning(String dbHome, String dataDir, int port) throws Exception {
		// pg_ctl status exits with 0 only while a server runs on dataDir; its output is discarded.
		return pgCtl(dbHome, new String[] { "status", "-D", dataDir }, new ByteArrayOutputStream()) == 0;
	}

	private static int pgCtl(String dbHome, String[] args, ByteArrayOutputStream out) throws Exception {
		String cmd = OSUtil.isWindows() ? "pg_ctl.exe" : "pg_ctl";
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(dbHome + "/bin/", cmd, args);
		pb.redirectErrorStream(true);
		return ProcessUtil.waitForProcessExec(pb, out);
	}
}
