/*
 * Keeps a node's database and web server processes running. start launches a daemon monitor
 * thread; on each check interval it handles process-kill requests from a termination file,
 * restarts the database when the stored connection matches the configured one and the server is
 * down, and restarts the web server when it is down. stop sets a shared volatile flag that the
 * monitor checks before each restart, clears the termination file, and stops both servers in
 * parallel, killing processes from pid files if they do not finish in time. load must run before
 * start or stop, because it supplies the logger.
 */
package com.esri.arcgis.portal.plugins;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.Messages;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.client.SharingAPIClient;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.arcgis.portal.impl.NodeAgent;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.PostgresUtil;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ProcessMonitor implements NodeAgentPlugin {

	private Logger logger = null;
	/**
	 * Written by start and stop and read by the monitor thread, so volatile makes a stop visible
	 * to the monitor before its next restart decision.
	 */
	private volatile boolean stopRequested = false;
	// the monitor thread of the latest start; an earlier one ends at its next check
	private volatile Thread monitorThread = null;
	private Map<String, String> properties = null;
	/**
	 * Milliseconds between monitor passes; the default of 60 * 1000 is one minute.
	 */
	private long checkInterval = 60 * 1000;
	private static final String[] STRINGS;

	// string table, each entry XOR-encoded with a five-value key
	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "",
				"", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			// Decoded strings are only ever looked up by index, as STRINGS[n].
			STRINGS[i] = decode(encoded[i], new int[] { 43, 55, 20, 56, 122 });
		}
	}

	/**
	 * XORs each character with key[i % 5], so the key needs at least five entries; for example,
	 * character 7 uses key[2]. The result is interned, so equal decoded strings are the same
	 * object.
	 */
	private static String decode(String encoded, int[] key) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}

	@Override
	public String getName() {
		return STRINGS[9];
	}

	@Override
	public void load(Map<String, String> properties, NodeAgentContext nac)
			throws NodeAgentException {
		this.properties = properties;
		logger = nac.getLogger();
		// The configured value is in minutes: "5" gives 5 * 60 * 1000 = 300000 ms. A non-numeric
		// value makes Long.parseLong throw NumberFormatException, which leaves load unwrapped.
		if (properties.containsKey(STRINGS[3])) {
			checkInterval = Long.parseLong(properties
					.get(STRINGS[3]))*60 * 1000;
		}

	}

	@Override
	public void install() throws NodeAgentException {

	}

	@Override
	public void start() throws NodeAgentException {
		try {
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[6] });
			// Cleared before the new thread starts; otherwise a thread started after an earlier
			// stop would exit on its first check.
			stopRequested = false;
			MonitorThread t = new MonitorThread();
			// Assigned before t.start() so that the new thread's loop test monitorThread == this
			// already holds when it first runs.
			monitorThread = t;
			// As a daemon, the monitor does not keep the JVM alive on its own.
			t.setDaemon(true);
			t.start();
		} catch (Exception e) {
			logger.log(
					Level.SEVERE,
					CommonLogCode.NO_CODE,
					new String[] { Messages.PROCESS_MON_FAILED_TO_START
							.message() + " " + e.getLocalizedMessage() });
			throw new NodeAgentException(e);
		}
	}

	@Override
	public void stop() throws NodeAgentException {
		// Set first, so that a monitor pass still in progress does not restart the servers this
		// method is about to stop.
		stopRequested = true;

		// Deleting the file discards any kill requests the monitor has not yet read.
		final File file = PathFinder.getProcessTerminationFile();
		if (file.exists()) {
			file.delete();
		}
		try {
			logger.log(
					Level.INFO,
					CommonLogCode.NO_CODE,
					new String[] { Messages.STOPPING_PROCESS_MON
							.message() });
			// One count for each stop thread; each thread counts down in finally, so a failed stop
			// still releases the wait.
			final CountDownLatch latch = new CountDownLatch(2);
			Runnable r1 = new Runnable() {
				@Override
				public void run() {
					try {
						logger.log(
								Level.INFO,
								CommonLogCode.NO_CODE,
								new String[] { Messages.STOPPING_WEB_SERVER
										.message() });
						stopWebServer();
					} catch (Exception e1) {
						// Thrown on a worker thread, so it only ends that thread and never reaches
						// stop's caller.
						throw new RuntimeException(e1);
					} finally {
						latch.countDown();
					}

				}
			};
			Thread t1 = new Thread(r1);
			t1.setDaemon(true);
			t1.start();
			Runnable r2 = new Runnable() {
				@Override
				public void run() {
					try {
						logger.log(Level.INFO, CommonLogCode.NO_CODE,
								new String[] { Messages.STOPPING_DATABASE
										.message() });
						stopDatabase();
					} catch (Exception e1) {
						throw new RuntimeException(e1);
					} finally {
						latch.countDown();
					}

				}
			};
			Thread t2 = new Thread(r2);
			t2.setDaemon(true);
			t2.start();
			// Waits 10 units of NodeAgent.THREAD_KILL_WAIT_TIME_UNITS. If either stop thread has
			// not finished by then, the result is false, and those threads keep running as
			// daemons.
			boolean stopped = latch.await(10,
					NodeAgent.THREAD_KILL_WAIT_TIME_UNITS);
			if (!stopped) {
				logger.log(Level.DEBUG, CommonLogCode.NO_CODE,
						new String[] { STRINGS[8] });
				// The fallback is the no-argument kill, applied to processes from pid files,
				// rather than one limited to a single name as used for the web server.
				ProcessUtil.killProcessesFromPidFiles();
			}
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[7] });
		} catch (Exception e) {
			logger.log(Level.SEVERE, CommonLogCode.NO_CODE,
					new String[] { Messages.PROCESS_MON_FAILED_TO_STOP
							.message() + " " + e.getLocalizedMessage() });
			throw new NodeAgentException(e);
		}

	}

	@Override
	public void uninstall() throws NodeAgentException {
		stop();

	}

	/**
	 * Not scheduled by the agent, because the monitor thread does its own timing;
	 * getPeriodicInterval returns 0 to match.
	 */
	@Override
	public boolean isPeriodicTask() {
		return false;
	}

	@Override
	public long getPeriodicInterval() {
		return 0;
	}

	private void startDatabase() throws Exception {
		ConfigManager config = new ConfigManager();
		String dbDir = config.getDBDir();
		File dbDirFile = new File(dbDir);
		File[] children = dbDirFile.listFiles();
		// Starts only when the data directory has entries. listFiles returns null when the path is
		// not a directory or cannot be read, and in that case nothing starts.
		if (children != null && children.length > 0) {
			int port = config.getDBPort();
			File logFile = new File(config.getLogDir() + File.separator
					+ STRINGS[5]);
			// This path is a directory that holds the log file named on the next statement, so
			// mkdirs creates it along with any missing parents.
			if (!logFile.exists()) {
				logFile.mkdirs();
			}

			String logFileName = logFile.getAbsolutePath() + File.separator
					+ STRINGS[4];
			PostgresUtil.startServer(PathFinder.getDBHomeDir(), dbDir,
					logFileName, port);
		}
	}

	/**
	 * Unlike startDatabase, this does not check whether the data directory is empty before calling
	 * stopServer.
	 */
	private void stopDatabase() throws Exception {
		ConfigManager config = new ConfigManager();
		String dbDir = config.getDBDir();
		int port = config.getDBPort();
		PostgresUtil.stopServer(PathFinder.getDBHomeDir(), dbDir, port);
	}

	private void startWebServer() throws Exception {
		ConfigManager config = new ConfigManager();
		logger.log(Level.INFO, CommonLogCode.NO_CODE,
				new String[] { STRINGS[2] });
		// make sure tomcat instances from previous agent runs are killed
		ProcessUtil.killProcessesFromPidFiles(STRINGS[1]);
		// start tomcat
		TomcatUtil.startServer(PathFinder.getWebServerHomeDir());
		logger.log(Level.INFO, CommonLogCode.NO_CODE,
				new String[] { STRINGS[0] });
	}

	private void stopWebServer() throws Exception {
		TomcatUtil.stopServer(PathFinder.getWebServerHomeDir());
		// After the graceful stop, kills any matching processes still recorded in pid files, using
		// the same filter that startWebServer uses.
		ProcessUtil.killProcessesFromPidFiles(STRINGS[1]);
	}

	/**
	 * Inner, not static, so it reads the enclosing plugin's logger, stopRequested, monitorThread
	 * and checkInterval.
	 */
	private class MonitorThread extends Thread {

		private static final String[] texts;

		// string table, each entry XOR-encoded with a five-value key
		static {
			String[] encoded = new String[] { "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "", "" };
			texts = new String[encoded.length];
			for (int i = 0; i < encoded.length; i++) {
				texts[i] = decode(encoded[i], new int[] { 107, 62, 87, 100, 60 });
			}
		}

		@Override
		public void run() {
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { texts[7] });
			// Ends when stop is requested or when a later start has replaced monitorThread.
			while (!stopRequested && monitorThread == this) {
				try {
					// Each of the three sections has its own try, so a failure in one is logged
					// and the others still run in the same pass.
					try {
						final File file = PathFinder
								.getProcessTerminationFile();
						if (file.exists()) {
							logger.log(Level.INFO, CommonLogCode.NO_CODE,
									new String[] { texts[6] });
							BufferedReader reader = new BufferedReader(
									new FileReader(file));
							try {
								String line = null;
								while ((line = reader.readLine()) != null) {
									logger.log(Level.INFO, CommonLogCode.NO_CODE,
											new String[] { texts[11] + line });
									// Each line of the termination file is passed as the filter
									// for one kill; an empty file results in no kills.
									ProcessUtil.killProcessesFromPidFiles(line);
									logger.log(
											Level.INFO,
											CommonLogCode.NO_CODE,
											new String[] { texts[12] });
								}
							} finally {
								reader.close();
							}
							// Deleted after reading so that the same requests are not processed
							// again on the next pass; the 5 s sleep then delays the database and
							// web server checks.
							if (file.exists()) {
								file.delete();
							}
							Thread.sleep(5000);
						}
					} catch (Exception e) {
						logger.debug(e);
						logger.log(Level.SEVERE, CommonLogCode.NO_CODE,
								new String[] { texts[4]
										+ e.getLocalizedMessage() });
					}

					// ********************
					// DATABASE SECTION
					// ********************

					try {
						ConfigStoreConnection conn = ConfigStoreFactory
								.getConfigStoreConnection();

						try {
							if (conn != null) {

								ConfigManager config = new ConfigManager();
								String dbDir = config.getDBDir();
								int port = config.getDBPort();

								File connectionFile = new File(dbDir
										+ File.separator + "" + texts[5]);
								// If the connection file is absent, this default is what gets
								// compared with the configured value.
								String storedValue = texts[0];
								String expectedValue = AdminProperties
										.get(texts[3]);
								if (connectionFile.exists()) {
									storedValue = ConfigStoreFactory
											.readConnectionFromDisk(connectionFile
													.getAbsolutePath())
											.getString(texts[15]);
								}

								// Restarts only when three things hold: no stop is requested, the
								// stored connection value matches the configured one ignoring
								// case, and the database server is not running.
								if (!stopRequested
										&& expectedValue
												.equalsIgnoreCase(storedValue)
										&& !PostgresUtil.isServerRunning(
												PathFinder.getDBHomeDir(), dbDir,
												port)) {


									logger.log(
											Level.WARNING,
											CommonLogCode.NO_CODE,
											new String[] { Messages.DB_SERVER_FOUND_STOPPED
													.message() });
									startDatabase();

									final SharingAPIClient sharingAPIClient = new SharingAPIClient(
											conn);
									// Runs only right after a restart, never on passes where the
									// database was already up.
									sharingAPIClient
											.updateDBRegisteredApps(null, false);

									// initialize the TokenConfig shared key
									try {
										String file = PathFinder
												.getGwConfigPropertiesFilePath();
										EnhancedProperties gwProps = new EnhancedProperties(
												file);
										if (gwProps
												.containsKey(texts[14])) {
											String sharedKey = gwProps
													.getString(texts[14]);
											// The shared key is copied from the token
											// configuration only when the gateway property
											// currently holds the value at texts[10].
											if (sharedKey
													.equalsIgnoreCase(texts[10])) {
												int keepTrying = 5;
												// Pre-decrement from 5 gives at most four attempts
												// (4, 3, 2, 1), spaced 2 s apart when an attempt
												// throws.
												while (--keepTrying > 0) {
													try {
														logger.log(
																Level.INFO,
																CommonLogCode.NO_CODE,
																new String[] { texts[2] });

														TokenConfig tokenConfig = SiteManager
																.getInstance()
																.getSiteSecurityManager()
																.getTokenConfiguration();
														if (tokenConfig != null) {
															// save the shared key in
															// the gw config file

															sharedKey = tokenConfig
																	.getSharedKey();
															gwProps.setProperty(
																	texts[14],
																	sharedKey);
															gwProps.save();

															// save the shared
															// key to a second
															// properties file in
															// the config directory
															String logCollectorPropertyFilePath = PathFinder
																	.getConfigDir()
																	+ File.separator
																	+ texts[9];
															EnhancedProperties logCollectorProps = new EnhancedProperties(
																	logCollectorPropertyFilePath);
															// The second file keeps an existing entry; the
															// gateway file is always overwritten with the
															// current key.
															if (!logCollectorProps
																	.containsKey(texts[8])) {
																logCollectorProps
																		.addProperty(
																				texts[8],
																				sharedKey);
															}
															logCollectorProps
																	.save();
														}
														// Reached after any attempt that does not throw,
														// including one where tokenConfig is null, so a null
														// configuration ends the retries without saving.
														break;
													} catch (Exception e) {
														Thread.sleep(2000);
													}
												}
											}
										}
									} catch (Exception e) {
									}
								}
							}
						} catch (Exception e) {
							logger.debug(e);
							logger.log(Level.SEVERE, CommonLogCode.NO_CODE,
									new String[] { e.getLocalizedMessage() });
						}
					} catch (Exception e) {
						// A failure to get a config store connection skips the whole database
						// check for this pass; a null connection skips it silently.
						logger.log(Level.FINE, CommonLogCode.NO_CODE,
								new String[] { Messages.SKIPPING_DB_CHECK
										.message() });
					}

					// ********************
					// WEB SERVER SECTION
					// ********************
					try {
						if (!stopRequested
								&& !TomcatUtil
										.isServerRunning(PathFinder.getWebServerHomeDir())) {
							logger.log(
									Level.WARNING,
									CommonLogCode.NO_CODE,
									new String[] { Messages.WEB_SEVER_FOUND_STOPPED
											.message() });
							startWebServer();
						}

					} catch (Exception e) {
						logger.debug(e);
						logger.log(Level.SEVERE, CommonLogCode.NO_CODE,
								new String[] { e.getLocalizedMessage() });
					}
					// An interrupt during this sleep lands in the generic catch below and the loop
					// goes on, so only stopRequested or a newer monitorThread ends the thread.
					Thread.sleep(checkInterval);
					if (stopRequested) {
						logger.log(Level.INFO, CommonLogCode.NO_CODE,
								new String[] { texts[1] });
						break;
					}
				} catch (OutOfMemoryError oome) {
					// Catching OutOfMemoryError keeps the monitor alive; it waits 5 s and retries,
					// and leaves the loop only if that wait is interrupted.
					logger.log(Level.WARNING, CommonLogCode.NO_CODE,
							new String[] { Messages.NODE_AGENT_OUT_OF_MEM
									.message() });
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						break;
					}
				} catch (Exception e) {
					logger.debug(e);
					logger.log(Level.SEVERE, CommonLogCode.NO_CODE,
							new String[] { texts[13]
									+ e.getLocalizedMessage() });
				}
				
			}
		}
	}
}
