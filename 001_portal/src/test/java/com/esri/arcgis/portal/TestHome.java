/*
 * Prepares an isolated portal home for each test under target/homes and points the portal.home
 * property at it, so every PathFinder path lands inside it. create must be called first.
 * startPostgres then writes portal.properties with a data dir and port, a wrapper pg_ctl in the DB
 * home and an initialized data directory, and starts the server at the dir and port a new
 * ConfigManager reports. Later PostgresUtil calls through the DB home therefore reach a real
 * server. waitFor gives tests a polling loop for effects that happen asynchronously.
 */
package com.esri.arcgis.portal;

import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.PostgresUtil;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A fresh portal home for a test (the system property portal.home points at it), with a real PostgreSQL 15
 * as its DB home and the Tomcat 9 that the build unpacked as its web server home.
 */
public class TestHome {

	static final String PG_BIN = System.getProperty("pg.bin", "/usr/lib/postgresql/15/bin");
	/**
	 * True when tests run as root; in that case initdb and pg_ctl are run as the postgres user
	 * through runuser.
	 */
	static final boolean ROOT = "root".equals(System.getProperty("user.name"));

	public static File create(String name) throws IOException {
		File home = new File("target/homes/" + name).getAbsoluteFile();
		// Removing any earlier tree gives each run an empty home. deleteTree does not follow
		// symbolic links, so the linked Tomcat outside the home survives.
		deleteTree(home.toPath());
		new File(home, "config").mkdirs();
		new File(home, "runtime").mkdirs();
		// From here on, every PathFinder call resolves inside this home.
		System.setProperty("portal.home", home.getPath());
		return home;
	}

	public static void write(String path, String text) throws IOException {
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Links the web server home to the unpacked Tomcat. */
	public static void linkTomcat() throws IOException {
		Files.createSymbolicLink(Paths.get(PathFinder.getWebServerHomeDir()),
				Paths.get(System.getProperty("tomcat.dir")).toAbsolutePath());
	}

	/**
	 * Makes the DB home (its bin/pg_ctl runs PostgreSQL's as the postgres user, since pg_ctl refuses root),
	 * initdb's the data dir of the ConfigManager on a free port and starts the server.
	 */
	public static void startPostgres() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port, which is released at the end of the block
		// so PostgreSQL can take it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File data = new File(PathFinder.getPortalHomeDir(), "pgdata");
		write(PathFinder.getConfigDir() + "/portal.properties",
				"db.data.dir=" + data + "/db\ndb.port=" + port + "\n");
		File pgCtl = new File(PathFinder.getDBHomeDir(), "bin/pg_ctl");
		write(pgCtl.getPath(), "#!/bin/sh\n"
				+ "if [ \"$(id -u)\" = 0 ]; then exec runuser -u postgres -- " + PG_BIN + "/pg_ctl \"$@\"; fi\n"
				+ "exec " + PG_BIN + "/pg_ctl \"$@\"\n");
		pgCtl.setExecutable(true);
		data.mkdirs();
		List<String> initdb = new ArrayList<String>();
		if (ROOT) {
			UserPrincipal postgres = data.toPath().getFileSystem().getUserPrincipalLookupService()
					.lookupPrincipalByName("postgres");
			Files.setOwner(data.toPath(), postgres);
			initdb.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
		}
		// -A trust requires no password, and -U portal names the superuser the data directory is
		// created with.
		initdb.addAll(Arrays.asList(PG_BIN + "/initdb", "-D", data + "/db", "-A", "trust", "-U", "portal"));
		Process p = new ProcessBuilder(initdb).redirectErrorStream(true)
				.redirectOutput(new File(PathFinder.getPortalHomeDir(), "initdb.log")).start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("initdb failed, see initdb.log");
		}
		// Appending this setting moves the server's Unix socket to /tmp, which any user can write
		// to, whichever user runs the test.
		Files.write(Paths.get(data + "/db/postgresql.conf"), "unix_socket_directories = '/tmp'\n".getBytes(),
				java.nio.file.StandardOpenOption.APPEND);
		ConfigManager cm = new ConfigManager();
		PostgresUtil.startServer(PathFinder.getDBHomeDir(), cm.getDBDir(), data + "/pg.log", cm.getDBPort());
	}

	public static boolean isPostgresRunning() throws Exception {
		ConfigManager cm = new ConfigManager();
		return PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), cm.getDBDir(), cm.getDBPort());
	}

	public static void stopPostgres() throws Exception {
		ConfigManager cm = new ConfigManager();
		PostgresUtil.stopServer(PathFinder.getDBHomeDir(), cm.getDBDir(), cm.getDBPort());
	}

	/** Polls the condition for up to the given seconds. */
	public static boolean waitFor(int seconds, Check check) throws Exception {
		// e.g. seconds 20 sets a deadline 20000 ms ahead. The check runs before each deadline
		// test, so it is tried at least once even with zero seconds, and then every 200 ms.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(200);
		}
		return true;
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	static void deleteTree(Path path) throws IOException {
		// With NOFOLLOW_LINKS a symbolic link is deleted as a file itself, so links to directories
		// outside the home, such as the web server link, are removed without touching their
		// targets.
		if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		if (Files.isDirectory(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			try (java.util.stream.Stream<Path> children = Files.list(path)) {
				for (Path child : (Iterable<Path>) children::iterator) {
					deleteTree(child);
				}
			}
		}
		Files.delete(path);
	}
}
