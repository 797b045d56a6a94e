package com.esri.arcgis.portal.plugins;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.Messages;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.arcgis.portal.impl.NodeAgent;
import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.OSUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.PostgresUtil;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.arcgis.portal.util.TemplateEditor;
import com.esri.arcgis.portal.util.TomcatUtil;
import com.esri.arcgis.portal.util.XMLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HAPlugin implements NodeAgentPlugin {
	/**
	 * Stays null until load() runs; start(), stop() and every helper log through it, so any of
	 * them called before load() fails with a NullPointerException.
	 */
	private Logger logger = null;
	/**
	 * One static instance shared by all plugin instances; it decrypts the replication password,
	 * database password and shared keys, and encrypts the index secret for comparison.
	 */
	private static final Cryptographer cryptographer = new Cryptographer();

	// set once the plugin has been asked to stop
	private volatile boolean stopRequested = false;
	// the monitor thread of the latest start; an earlier one ends at its next check
	private volatile Thread monitorThread = null;

	private Map<String, String> pluginProperties = null;

	@Override
	public String getName() {
		return STRINGS[116];
	}

	@Override
	public void install() throws NodeAgentException {

	}

	// starts the HA monitor thread
	@Override
	public void start() throws NodeAgentException {

		// Clearing the flag first lets a thread created after an earlier stop() run; publishing
		// the new thread in monitorThread before starting it makes any older monitor thread see
		// that it is no longer current and leave its loop. Daemon status keeps the monitor from
		// holding the JVM open.
		try {
			stopRequested = false;
			HaMonitorThread haMonitorThread = new HaMonitorThread();
			monitorThread = haMonitorThread;
			haMonitorThread.setDaemon(true);
			haMonitorThread.start();
		} catch (Exception e) {
			logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { STRINGS[129] + e.getLocalizedMessage() });
			throw new NodeAgentException(e);
		}
	}

	// we stop Tomcat and DB server
	@Override
	public void stop() throws NodeAgentException {
		// Raising the flag first lets the monitor loop end at its next check. Deleting the
		// termination file keeps a later monitor pass from killing processes listed in it.
		stopRequested = true;
		File stopFile = PathFinder.getProcessTerminationFile();
		if (stopFile.exists()) {
			stopFile.delete();
		}
		try {
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { Messages.STOPPING_PROCESS_MON.message() });
			// One count per shutdown thread; each counts down in its finally block, so a failure
			// in either still releases the wait. A RuntimeException thrown inside a thread only
			// ends that thread and never reaches the catch below.
			final CountDownLatch latch = new CountDownLatch(2);

			Runnable r1 = new Runnable() {
				@Override
				public void run() {
					try {
						logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { Messages.STOPPING_WEB_SERVER.message() });
						stopWebServer();

					} catch (Exception e) {
						throw new RuntimeException(e);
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
						logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { Messages.STOPPING_DATABASE.message() });
						stopDatabaseServer();

					} catch (Exception e) {
						throw new RuntimeException(e);
					} finally {
						latch.countDown();
					}
				}

			};
			Thread t2 = new Thread(r2);
			t2.setDaemon(true);
			t2.start();

			// Waits 10 units of NodeAgent.THREAD_KILL_WAIT_TIME_UNITS for both stops; on timeout
			// every pid-file process is killed as a fallback. The stopper threads are not
			// interrupted and may still be running afterwards.
			if (!latch.await(10, NodeAgent.THREAD_KILL_WAIT_TIME_UNITS)) {
				logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[] { STRINGS[77] });
				ProcessUtil.killProcessesFromPidFiles();
			}
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[78] });
		} catch (Exception e) {
			logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { Messages.PROCESS_MON_FAILED_TO_STOP.message() + " " + e.getLocalizedMessage() });
			throw new NodeAgentException(e);
		}
	}

	@Override
	public void uninstall() throws NodeAgentException {
		// Shares stop()'s behaviour, including its need for load() to have set the logger.
		stop();

	}

	@Override
	public void load(Map<String, String> props, NodeAgentContext ctx) throws NodeAgentException {
		// The logger comes from the node agent context; this is the only place it is assigned.
		pluginProperties = props;
		logger = ctx.getLogger();

		// check interval is configured in minutes
		if (props.containsKey(STRINGS[133])) {
			// The value is in minutes: "5" gives 5 * 60 * 1000 = 300000 ms. A non-numeric value
			// throws NumberFormatException straight out of load(); an absent key keeps the 60000
			// ms field default.
			checkIntervalMillis = Long.parseLong(props.get(STRINGS[133])) * 60L * 1000L;
		}
	}

	@Override
	public boolean isPeriodicTask() {
		// the checks are done by the monitor thread started in start()
		return false;
	}

	@Override
	public long getPeriodicInterval() {
		return 0;
	}

	/**
	 * Starts the database only when its data directory has at least one entry; listFiles returns
	 * null for a missing directory, so a missing data directory is silently skipped, which also
	 * makes resetDBConnection and activatePrimary leave the database down in that case.
	 */
	private void startDatabaseServer() throws Exception {
		ConfigManager cm = new ConfigManager();
		String postgresDATA = cm.getDBDir();
		File postgresDataFile = new File(postgresDATA);
		File[] fileList = postgresDataFile.listFiles();
		if (fileList != null && fileList.length > 0) {
			int postgresPort = cm.getDBPort();
			// The log subdirectory is created on demand because the server is handed a log file
			// path inside it.
			File postgresLogDirectory = new File(cm.getLogDir() + File.separator + STRINGS[60]);
			// if the DB Log path doesn't exists then create them
			if (!postgresLogDirectory.exists()) {
				postgresLogDirectory.mkdirs();
			}
			String postgresLOG = postgresLogDirectory.getAbsolutePath() + File.separator + STRINGS[40];
			PostgresUtil.startServer(PathFinder.getDBHomeDir(), postgresDATA, postgresLOG, postgresPort);
		}
	}

	/**
	 * Runs a control command from the database home directory with the port and data directory as
	 * arguments, appending its merged stdout and stderr to a log file there. It then polls every
	 * 500 ms, with no time limit, until the server reports it is no longer running, and finally
	 * waits another 5 seconds.
	 */
	public static void stopDBServer(String dbHomeDir, String dataDir, int dbPort) throws Exception {
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(dbHomeDir, "" + File.separator + STRINGS[7] + File.separator + STRINGS[3], new String[] { STRINGS[0], STRINGS[5], STRINGS[2], STRINGS[4], STRINGS[6] + dbPort + "", STRINGS[8], dataDir });
		File log = new File(dbHomeDir + File.separator + STRINGS[1]);
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
		ByteArrayOutputStream errStream = new ByteArrayOutputStream();
		ProcessUtil.waitForProcessExec(pb, errStream);
		errStream.flush();
		errStream.close();

		while (PostgresUtil.isServerRunning(dbHomeDir, dataDir, dbPort)) {
			Thread.sleep(500);
		}
		Thread.sleep(5000);
	}

	/**
	 * Returns an empty map when the node settings file is absent, which isLocalNodeMaster treats
	 * as an error. Otherwise it reads connection property STRINGS[149] (which must be present),
	 * strips every match of the regular expression STRINGS[147], splits on spaces, and keeps only
	 * the two keys STRINGS[138] and STRINGS[148], trimmed.
	 */
	private Map<String, String> readDbNodeSettings() throws Exception {
		Map<String, String> result = new HashMap<String, String>();
		ConfigManager cm = new ConfigManager();
		File dbNodeSettingsFile = new File(cm.getDBDir(), DB_NODE_SETTINGS_FILE_NAME);
		if (dbNodeSettingsFile.exists()) {
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[150] });
			FileInputStream inStream = new FileInputStream(dbNodeSettingsFile);
			try {
				Properties dbNodeSettings = new Properties();
				dbNodeSettings.load(inStream);
				String[] connectionSettings = dbNodeSettings.getProperty(STRINGS[149]).replaceAll(STRINGS[147], "").split(" ");
				for (String setting : connectionSettings) {
					String[] keyValue = setting.split("");
					if (keyValue[0].equalsIgnoreCase(STRINGS[138])) {
						// isLocalNodeMaster reads this entry as the name of the master server.
						result.put(STRINGS[138], keyValue[1].trim());
					} else if (keyValue[0].equalsIgnoreCase(STRINGS[148])) {
						result.put(STRINGS[148], keyValue[1].trim());
					}

				}

			} finally {
				try {
					inStream.close();
				} catch (Exception ign) {
				}
			}
		}
		return result;
	}

	/**
	 * Uses the configured data directory and port, the same values startDatabaseServer uses, so a
	 * stop always targets the instance this class starts.
	 */
	private void stopDatabaseServer() throws Exception {
		ConfigManager cm = new ConfigManager();
		String postgresData = cm.getDBDir();
		int postgresPort = cm.getDBPort();
		PostgresUtil.stopServer(PathFinder.getDBHomeDir(), postgresData, postgresPort);
	}

	/**
	 * Kills leftover processes from the STRINGS[75] pid files, the same group stopWebServer kills,
	 * before starting, then creates the web log directory if needed.
	 */
	private void startWebServer() throws Exception {
		ConfigManager cfManager = new ConfigManager();
		logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[132] });
		ProcessUtil.killProcessesFromPidFiles(STRINGS[75]);

		// if the web Log path doesn't exists then create them
		File webLogDirectory = new File(cfManager.getLogDir() + File.separator + STRINGS[131]);
		if (!webLogDirectory.exists()) {
			webLogDirectory.mkdirs();
		}

		TomcatUtil.startServer(PathFinder.getWebServerHomeDir());

		logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[130] });
	}

	/**
	 * The pid-file kill after the stop request also ends a server that did not stop on request.
	 */
	private void stopWebServer() throws Exception {
		TomcatUtil.stopServer(PathFinder.getWebServerHomeDir());
		ProcessUtil.killProcessesFromPidFiles(STRINGS[75]);
	}

	// the node acts as standby while the database node settings file exists
	private String currentRole() throws Exception {
		ConfigManager cm = new ConfigManager();
		File hostDbConfigFile = new File(cm.getDBDir(), DB_NODE_SETTINGS_FILE_NAME);
		// Returns the constant objects themselves, which is what makes the == comparisons against
		// resolveHaState's result and ROLE_STANDBY elsewhere work: both methods only ever return
		// these constants.
		return hostDbConfigFile.exists() ? ROLE_STANDBY : ROLE_PRIMARY;

	}

	// role of the local host according to the nodes configuration file
	private String resolveHaState(File nodesConfig, String localHostName) throws Exception {
		String roleFromConf = ROLE_NONE;
		if (nodesConfig == null || !nodesConfig.exists()) {
			logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { STRINGS[68] + nodesConfig.getAbsolutePath() });
			return roleFromConf;
		}

		// readPrimaryHost throws when the primary value lists more than one host or is empty, and
		// readStandbyHosts throws when the primary also appears among the standbys, so a host can
		// never match both checks below; these exceptions end the monitor pass.
		String primaryHost = readPrimaryHost(nodesConfig);
		String standbyHosts = readStandbyHosts(nodesConfig);

		// The primary is checked before the standbys; a host in neither list gets ROLE_NONE.
		if (containsHost(localHostName, primaryHost)) {
			roleFromConf = ROLE_PRIMARY;
		} else if (containsHost(localHostName, standbyHosts)) {
			roleFromConf = ROLE_STANDBY;
		}
		return roleFromConf;
	}

	// strings are stored XOR-masked and unmasked once when the class is loaded
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 103;
				break;
			case 1:
				mask = 69;
				break;
			case 2:
				mask = 54;
				break;
			case 3:
				mask = 93;
				break;
			default:
				mask = 123;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		// Interning makes equal decoded strings the same object, so identity comparisons between
		// decoded constants hold.
		return new String(chars).intern();
	}

	// messages of the monitor thread use their own mask
	private static String decodeMonitorString(String masked) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 47;
				break;
			case 1:
				mask = 46;
				break;
			case 2:
				mask = 55;
				break;
			case 3:
				mask = 11;
				break;
			default:
				mask = 8;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	private static final String INDEX_SECRET_ENCRYPTED_KEY = decode("");
	private static final String ROLE_PRIMARY = decode("");
	private static final String REPLICATION_USER_KEY = decode("");
	private static final String ROLE_NONE = decode("");
	private static final String PORTAL_SUBDIR_NAME = decode("");
	private static final String DB_PASSWORD_KEY = decode("");
	private static final String HA_CONFIG_FILE_NAME = decode("");
	private static final String WEB_ADAPTOR_MACHINE_KEY = decode("");
	private static final String DB_CONNECTION_FILE_NAME = decode("");
	private static final String HA_DIR_NAME = decode("");
	private static final String BACKUP_DIR_NAME = decode("");
	private static final String DB_USER_KEY = decode("");
	private static final String NODES_CONFIG_FILE_NAME = decode("");
	private static final String REPLICATION_PASSWORD_ENCRYPTED_KEY = decode("");
	private static final String SETUP_SCRIPT_NAME = decode("");
	private static final String INDEX_SETTINGS_FILE_NAME = decode("");
	private static final String WEB_ADAPTOR_PATH_KEY = decode("");
	private static final String CLUSTER_SETTINGS_FILE_NAME = decode("");
	private static final String TEMPLATE_SUBDIR_NAME = decode("");
	private static final String DB_NODE_SETTINGS_FILE_NAME = decode("");
	private static final String SHARED_KEY_ENCRYPTED_KEY = decode("");
	private static final String TOKEN_CONFIG_KEY = decode("");
	private static final String STANDBY_HOSTS_KEY = decode("");
	private static final String INDEX_SECRET_KEY = decode("");
	private static final String REPLICATION_PASSWORD_KEY = decode("");
	private static final String DEFAULT_JDBC_URL = decode("");
	private static final String HA_CONTENT_DIR_NAME = decode("");
	private static final String SHARED_KEY_KEY = decode("");
	private static final String ROLE_STANDBY = decode("");
	private static final String CONFIG_PROPERTIES_FILE_NAME = decode("");
	private static final String PRIMARY_HOST_KEY = decode("");

	/**
	 * Every index used in this class must stay below these sizes (167 and 26); the static block
	 * fills every slot when the class is initialized.
	 */
	private static final String[] STRINGS = new String[167];
	private static final String[] MONITOR_STRINGS = new String[26];

	static {
		for (int index = 0; index < STRINGS.length; index++) {
			STRINGS[index] = decode("");
		}
		for (int index = 0; index < MONITOR_STRINGS.length; index++) {
			MONITOR_STRINGS[index] = decodeMonitorString("");
		}
	}

	/**
	 * Field initializers run at construction, before load(), so a configured interval from load()
	 * overrides this one-minute default.
	 */
	private long checkIntervalMillis = 60 * 1000;

	// periodically checks the HA configuration and the role of this node
	private class HaMonitorThread extends Thread {

		/**
		 * Kept per monitor thread so the cluster-mode message is logged once per thread rather
		 * than on every pass.
		 */
		private boolean loggedClusterMode = false;

		@Override
		public void run() {
			// The outer loop lets the monitor survive an OutOfMemoryError or an exception that
			// escapes the inner loop; an InterruptedException from the interval sleep lands in the
			// catch at the bottom, is logged, and the loop goes on. Only an interrupt during the
			// out-of-memory backoff ends the thread.
			while (!stopRequested && monitorThread == this) {
				try {
					while (!stopRequested && monitorThread == this) {
						try {
							// the termination file lists the processes to kill
							File stopFile = PathFinder.getProcessTerminationFile();
							if (stopFile.exists()) {
								logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[24] });
								// Each line names a pid-file group to kill. The file is deleted
								// after all lines are handled so it acts once, and the 5-second
								// pause gives the killed processes time to exit. Errors here are
								// logged and do not stop the cluster check below.
								BufferedReader br = new BufferedReader(new FileReader(stopFile));
								try {
									String line;
									while ((line = br.readLine()) != null) {
										logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[9] + line });
										ProcessUtil.killProcessesFromPidFiles(line);
										logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[15] });
									}
								} finally {
									br.close();
								}
								if (stopFile.exists()) {
									stopFile.delete();
								}

								Thread.sleep(5000L);
							}

						} catch (Exception e) {
							logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[16] + e });
						}

						try {
							// A failure to get the config store falls to the catch at the end,
							// which logs at FINE only, so an unavailable store quietly skips the
							// pass; a null connection also skips it.
							ConfigStoreConnection conn = ConfigStoreFactory.getConfigStoreConnection();
							if (conn != null) {
								try {
									// With a single-server JDBC URL the pass ends here and the
									// node is left alone.
									if (isMultiNodeCluster(conn)) {
										if (!loggedClusterMode) {
											logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[12] });
											loggedClusterMode = true;
										}
										ConfigManager cm = new ConfigManager();
										File nodesConfigFile = new File(cm.getContentDir() + File.separator + MONITOR_STRINGS[13] + File.separator + MONITOR_STRINGS[18], MONITOR_STRINGS[1]);
										File haConfigFile = new File(cm.getContentDir() + File.separator + MONITOR_STRINGS[13] + File.separator + MONITOR_STRINGS[18], MONITOR_STRINGS[5]);

										cm.getDBPort();
										// Lowercased so the name compares consistently against the
										// lists in the configuration files.
										String localhostName = IPUtil.getFQLocalHost().toLowerCase();

										// When both HA files are present: a host missing from the
										// HA config's server list waits one interval and skips the
										// pass; a host in the nodes file must pass all four
										// validity checks before the JDBC URL is synced. The
										// continue statements skip the sleep at the end of the
										// loop, so each skip costs exactly one interval.
										if (hasHaConfigFiles()) {
											if (!isHostInServerList(localhostName, haConfigFile)) {
												Thread.sleep(checkIntervalMillis);
												continue;
											}
											if (isHostInServerList(localhostName, nodesConfigFile)) {
												if (!isStandbyConfigValid(haConfigFile, conn)) {
													Thread.sleep(checkIntervalMillis);
													continue;
												}
												syncJdbcUrl(conn);
											}
										} else {
											// When the HA files are missing, it polls every 500
											// ms; if they are still absent after 10 seconds, it
											// resets to defaults and stops both servers. The
											// continue starts the next pass at once, so files that
											// appear after, say, 3 seconds are acted on without
											// waiting a full interval.
											long start = System.currentTimeMillis();
											// wait for the configuration files, else fall back to the defaults
											while (!hasHaConfigFiles()) {
												Thread.sleep(500);
												if (System.currentTimeMillis() > (start + (10L * 1000L))) {
													resetConfiguration(conn);
													stopDatabaseServer();
													stopWebServer();
													break;
												}

											}
											continue;
										}

										// Role agreement is tested by identity, which works
										// because both sides return the ROLE_* constants.
										String currentHaState = resolveHaState(nodesConfigFile, localhostName);
										if (currentHaState == currentRole()) {
											// The file and the local state agree: for
											// MONITOR_STRINGS[3] the node prunes standbys it
											// cannot reach, and for MONITOR_STRINGS[0] it waits on
											// the primary database when the node settings name the
											// configured primary as master, otherwise it rebuilds
											// itself as a standby without reindexing.
											if (currentHaState.equals(MONITOR_STRINGS[3])) {
												logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[19] + localhostName + MONITOR_STRINGS[23] + MONITOR_STRINGS[3] });
												logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[17] });
												waitForStandbyHosts(nodesConfigFile);
											} else if (currentHaState.equals(MONITOR_STRINGS[0])) {
												logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[19] + localhostName + MONITOR_STRINGS[23] + MONITOR_STRINGS[0] });
												if (isLocalNodeMaster(nodesConfigFile)) {
													logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[20] });
													waitForDatabaseReady(nodesConfigFile);
												} else {
													logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[14] + localhostName + MONITOR_STRINGS[6] + MONITOR_STRINGS[0] });
													configureStandby(localhostName, nodesConfigFile, haConfigFile, false);
												}
											}
										} else {
											// The roles disagree: the file role is re-read every
											// 500 ms because the files may be mid-update, and the
											// loop ends quietly if they converge. Only if they
											// still differ once 5 seconds have passed (about the
											// eleventh check) does it promote the node or rebuild
											// it as a standby with reindex. Any other role throws
											// and is logged by the catch below.
											long start = System.currentTimeMillis();
											while (currentHaState != currentRole()) {
												Thread.sleep(500);
												currentHaState = resolveHaState(nodesConfigFile, localhostName);
												if (System.currentTimeMillis() > (start + (5L * 1000L))) {
													logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[2] });

													if (currentHaState.equals(MONITOR_STRINGS[3])) {
														logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[8] + localhostName + MONITOR_STRINGS[11] + MONITOR_STRINGS[3] });
														activatePrimary(localhostName, nodesConfigFile);
													} else if (currentHaState.equals(MONITOR_STRINGS[0])) {
														logger.log(Level.INFO, CommonLogCode.NO_CODE,
																new String[] { MONITOR_STRINGS[14] + localhostName + MONITOR_STRINGS[6] + MONITOR_STRINGS[0] + MONITOR_STRINGS[7] });
														configureStandby(localhostName, nodesConfigFile, haConfigFile, true);
													} else if (currentHaState.equals(MONITOR_STRINGS[21])) {
														logger.log(Level.INFO, CommonLogCode.NO_CODE,
																new String[] { MONITOR_STRINGS[19] + localhostName + MONITOR_STRINGS[4] + MONITOR_STRINGS[0] + MONITOR_STRINGS[7] });
														configureStandby(localhostName, nodesConfigFile, haConfigFile, true);
													} else {
														throw new Exception(MONITOR_STRINGS[10]);
													}
													break;
												}
											}

										}
									}
								} catch (Exception e) {
									// Any failure in the cluster logic is logged, with the stack
									// trace at debug level; the pass ends and the next one follows
									// after the interval.
									logger.debug(e);
									logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[22] + e.getLocalizedMessage() });
								}
							}

						} catch (Exception e) {
							logger.log(Level.FINE, CommonLogCode.NO_CODE, new String[] { Messages.SKIPPING_DB_CHECK.message() });
						}

						// Runs after every normal pass; an interrupt here is caught by the outer
						// handler and the loop continues.
						Thread.sleep(checkIntervalMillis);
					}
				} catch (OutOfMemoryError e) {
					// Backs off 5 seconds before retrying so the loop does not spin while memory
					// is exhausted.
					logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { Messages.NODE_AGENT_OUT_OF_MEM.message() });
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException ignored) {
						return;
					}
				} catch (Exception e) {
					logger.debug(e);
					logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { MONITOR_STRINGS[25] + e.getLocalizedMessage() });
				}
			}
		}
	}

	/**
	 * Needs the file and the key (getProperty throws otherwise). The value must name exactly one
	 * host: two hosts split into two elements and throw, and an empty value splits into one empty
	 * element and throws as well. The single host is returned trimmed.
	 */
	private String readPrimaryHost(File connDetailsFile) throws Exception {
		String primaryHost = null;
		if (connDetailsFile.exists()) {
			String[] server = getProperty(connDetailsFile.getAbsolutePath(), PRIMARY_HOST_KEY).split(STRINGS[14]);
			if (server.length > 1) {
				throw new Exception(STRINGS[121]);
			}
			if (server[0].isEmpty()) {
				throw new Exception(STRINGS[122]);
			}
			primaryHost = server[0].trim();

		} else {
			throw new Exception(STRINGS[11] + connDetailsFile.getAbsolutePath());
		}
		return primaryHost;
	}

	/**
	 * Reads the primary first, so all of readPrimaryHost's checks apply here too, then returns the
	 * raw standby value and throws if the primary also appears in it. Returns null when the file
	 * is missing.
	 */
	private String readStandbyHosts(File connDetailsFile) throws Exception {
		String standby = null;
		if (connDetailsFile.exists()) {
			String primaryHost = readPrimaryHost(connDetailsFile);
			standby = getProperty(connDetailsFile.getAbsolutePath(), STANDBY_HOSTS_KEY);
			if (containsHost(primaryHost, standby)) {
				throw new Exception(STRINGS[67] + primaryHost + STRINGS[66] + standby + "");
			}

		}
		return standby;
	}

	// server list is the primary host followed by the standby hosts
	private String buildServerList(File serverListFile) throws Exception {
		String serverList = "";
		String standby = "";
		String primary = "";
		// Both readers re-open the file. If it is missing, the standby read returns null and
		// readPrimaryHost then throws before that null is used.
		standby = readStandbyHosts(serverListFile);
		primary = readPrimaryHost(serverListFile);

		if (!primary.isEmpty()) {
			serverList = primary;
		}

		if (!standby.isEmpty()) {
			serverList += "" + readStandbyHosts(serverListFile);
		}
		return serverList;
	}

	/**
	 * The port 7199 probe only picks which message to log. It then polls the web server every 500
	 * ms for up to 300 seconds, requires a configured site, and starts a reindex with the
	 * STRINGS[158] option. Any failure is rethrown as a plain Exception carrying only the message,
	 * so the original type and stack trace are lost.
	 */
	public void doFullIndex() throws Exception {
		try {
			String localhostName = IPUtil.getFQLocalHost().toLowerCase();
			long start = System.currentTimeMillis();

			if (isPortOpen(localhostName, 7199)) {
				logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[159] });
			} else {
				logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[156] });
			}
			// wait up to 5 minutes for the web server
			while (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())) {
				if (System.currentTimeMillis() > (start + (300L * 1000L))) {
					logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[157] });
					throw new Exception(STRINGS[155]);
				}
				Thread.sleep(500);
			}

			SiteManager.getInstance().assertSiteConfigured();

			SiteManager.getInstance().getSystemManager().reindex(IndexOptions.valueOf(STRINGS[158]), "");

		} catch (Exception e) {
			throw new Exception(e.getLocalizedMessage());
		}
	}

	// re-enables the access entries of the database user in the access file
	private void uncommentEntries() throws Exception {
		// Without a config store connection nothing changes. Errors are logged rather than thrown,
		// so activatePrimary goes on even if the access file could not be rewritten.
		ConfigStoreConnection conn = ConfigStoreFactory.getConfigStoreConnection();
		if (conn != null) {
			logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[] { STRINGS[120] });
			try {
				Path hbaConf = Paths.get(new ConfigManager().getDBDir(), STRINGS[50]);
				List<String> lines = Files.readAllLines(hbaConf, StandardCharsets.UTF_8);
				List<String> newLines = new ArrayList<String>(lines.size());

				// Every line is written back trimmed, so the rewrite drops leading and trailing
				// whitespace from all lines, not only the lines it re-enables; Files.write
				// replaces the whole file.
				for (String line : lines) {
					String stripped = line.trim();
					if (stripped.startsWith("")) {
						String dbDetails[] = stripped.substring(1).trim().split(STRINGS[119]);
						// Only entries with more than three fields whose third field equals the
						// config store's database user, ignoring case, lose their first character.
						if (dbDetails.length > 3 && dbDetails[2].equalsIgnoreCase(conn.getString(STRINGS[38]))) {
							stripped = stripped.substring(1).trim();
						}
					}
					newLines.add(stripped);
				}
				Files.write(hbaConf, newLines, StandardCharsets.UTF_8);
			} catch (Exception e) {
				logger.debug(e);
				logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { e.getLocalizedMessage() });
			}
		}
	}

	/**
	 * Polls the primary database every 500 ms and returns as soon as a JDBC connection succeeds.
	 * After 30 seconds it takes the first standby with an open database port as the active one,
	 * and promotes this node only if that standby is the local host. isHostActiveMaster throws
	 * when no standby is reachable. The port comes from AdminProperties, not ConfigManager.
	 */
	private void waitForDatabaseReady(File connDetailsFile) throws Exception {
		String primaryHost;
		String standbyHosts;
		String localHost = IPUtil.getFQLocalHost().toLowerCase();
		if (connDetailsFile.exists()) {
			primaryHost = readPrimaryHost(connDetailsFile);
			standbyHosts = readStandbyHosts(connDetailsFile);
		} else {
			throw new Exception(STRINGS[11] + connDetailsFile.getAbsolutePath());
		}
		int postgresPort = Integer.parseInt(AdminProperties.get(STRINGS[15]));
		long start = System.currentTimeMillis();
		while (!canConnectToDatabase(primaryHost, postgresPort)) {
			Thread.sleep(500);

			if (System.currentTimeMillis() > (start + (30L * 1000L))) {
				logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { STRINGS[26] });

				if (isHostActiveMaster(localHost, postgresPort, standbyHosts)) {
					logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[22] + localHost + STRINGS[24] });
					activatePrimary(localHost, connDetailsFile);
				} else {
					logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[25] + localHost + STRINGS[23] });
				}
				break;
			}
		}
	}

	// removes the standby hosts that stay unreachable for 30 seconds
	private void waitForStandbyHosts(File connDetailsFile) throws Exception {
		String standbyHosts;
		if (connDetailsFile.exists()) {
			standbyHosts = readStandbyHosts(connDetailsFile);

		} else {
			throw new Exception(STRINGS[11] + connDetailsFile.getAbsolutePath());
		}
		int postgresPort = Integer.parseInt(AdminProperties.get(STRINGS[15]));

		// Each standby gets its own 30-second window polled every 500 ms, so three unreachable
		// standbys block the monitor for about 90 seconds, plus up to 5 seconds per probe. Removal
		// rewrites the file while the loop keeps using the array it read earlier.
		String[] standby = standbyHosts.split(STRINGS[14]);
		for (int i = 0; i < standby.length; i++) {
			long start = System.currentTimeMillis();
			while (!isPortOpen(standby[i], postgresPort)) {
				Thread.sleep(500);
				if (System.currentTimeMillis() > (start + (30L * 1000L))) {
					logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[12] + standby[i] + STRINGS[10] + STANDBY_HOSTS_KEY + STRINGS[13] + connDetailsFile.getAbsolutePath() });
					removeStandbyHost(standby[i], connDetailsFile);
					break;
				}
			}
		}
	}

	/**
	 * The reindex runs even when activatePrimary does nothing because the node is not a standby.
	 */
	private void rejoinAndReindex(String localhostName, File connDetailsFile) throws Exception {
		activatePrimary(localhostName, connDetailsFile);

		logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[140] });

		doFullIndex();
	}

	// promotes this node to primary when it currently acts as standby
	private void activatePrimary(String localhostName, File connDetailsFile) throws Exception {
		ConfigManager cm = new ConfigManager();
		int postgresPort = cm.getDBPort();
		String postgresData = cm.getDBDir();

		// Only a node acting as standby is promoted; on a primary the method does nothing.
		if (currentRole() == ROLE_STANDBY) {
			// Makes sure the database is up, with 5 seconds to start, before its access file is
			// changed and the marker file is written.
			if (!PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), postgresData, postgresPort)) {
				startDatabaseServer();

				Thread.sleep(5000);
			}

			uncommentEntries();

			createMarkerFile();

			Thread.sleep(5000);

			// The nodes file is updated before the JDBC URL is rebuilt, so readPrimaryHost below
			// returns the local host and the URL lists it first; the host is also taken out of the
			// standby list so it never appears in both.
			writePrimaryHost(localhostName, connDetailsFile);

			removeStandbyHost(localhostName, connDetailsFile);

			File serverListFile = new File(cm.getContentDir() + File.separator + HA_CONTENT_DIR_NAME + File.separator + HA_DIR_NAME, HA_CONFIG_FILE_NAME);
			String serverList = buildServerList(serverListFile);

			updateJdbcUrl(readPrimaryHost(connDetailsFile), serverList, ConfigStoreFactory.getConfigStoreConnection());

			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { localhostName + STRINGS[76] });

			// The database is restarted after the access and connection files have been rewritten;
			// the web server is only stopped here.
			stopDatabaseServer();
			startDatabaseServer();
			stopWebServer();

		}
	}

	/**
	 * Acts only when the node settings file exists. The marker path comes from its STRINGS[161]
	 * property with every match of the regular expression STRINGS[147] removed. createNewFile
	 * returns false when the file already exists, which is logged as SEVERE. The 10-second pause
	 * happens whenever the settings file exists, even if no marker was created.
	 */
	private void createMarkerFile() throws Exception {
		ConfigManager cm = new ConfigManager();
		File markerFile = null;
		File hostDbConfigFile = new File(cm.getDBDir(), DB_NODE_SETTINGS_FILE_NAME);
		if (hostDbConfigFile.exists()) {
			FileInputStream inStream = new FileInputStream(hostDbConfigFile);
			try {
				Properties shaDetails = new Properties();
				shaDetails.load(inStream);
				String activeNode = shaDetails.getProperty(STRINGS[161]);
				if (activeNode != null) {
					String markerFilePath = activeNode.split("")[0].trim().replaceAll(STRINGS[147], "");
					markerFile = new File(markerFilePath);
					System.out.println(markerFile.getAbsolutePath());
				}
			} finally {
				try {
					inStream.close();
				} catch (Exception ign) {
				}
			}
			if (markerFile != null) {
				if (markerFile.createNewFile()) {
					logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[164] + markerFile.getAbsolutePath() + STRINGS[162] + STRINGS[166] });
				} else {
					logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { STRINGS[163] + markerFile.getAbsolutePath() + STRINGS[165] });
				}

			} else {
				logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { STRINGS[160] });
			}
			Thread.sleep(10000);
		}
	}

	/**
	 * Three outcomes. If the primary database accepts a JDBC connection, the node is rebuilt as a
	 * standby, optionally reindexed, and its web server stopped. If it does not and the node
	 * currently acts as primary, database access is blocked. Otherwise it waits for the database,
	 * which may end in promotion.
	 */
	public void configureStandby(String hostname, File nodesConfigFile, File haConfigFile, boolean reindex) throws SecurityException, Exception {
		String primary = readPrimaryHost(nodesConfigFile);
		int postgresPort = Integer.parseInt(AdminProperties.get(STRINGS[15]));

		if (canConnectToDatabase(primary, postgresPort)) {
			setNewStandby(hostname, nodesConfigFile, haConfigFile);

			if (reindex) {
				// The primary is re-read and re-tested after the rebuild because setNewStandby
				// takes minutes and the files or the primary may have changed meanwhile; the
				// reindex runs only if the primary still answers.
				primary = readPrimaryHost(nodesConfigFile);
				if (canConnectToDatabase(primary, postgresPort)) {
					logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[140] });
					doFullIndex();
				} else {
					logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { STRINGS[142] + primary + STRINGS[143] });
				}
			}

			stopWebServer();
			return;
		}

		if (currentRole().equalsIgnoreCase(ROLE_PRIMARY)) {
			logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { STRINGS[141] + primary + STRINGS[143] });
			blockDBAccess(hostname, nodesConfigFile, haConfigFile);
			return;
		}

		logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { STRINGS[145] + hostname + STRINGS[144] + primary + STRINGS[143] });
		waitForDatabaseReady(nodesConfigFile);
	}

	public void setNewStandby(String hostname, File nodesConfigFile, File haConfigFile) throws SecurityException, Exception {
		// Rebuilds the local database as a replica of the primary named in the nodes file: stop,
		// back up and clear the data directory, run a filled-in setup script, install a new access
		// file and node settings, rewrite the JDBC URL, restart, and add this host to the
		// standbys. Every failure is rethrown wrapped in a RuntimeException.
		String primaryHost = readPrimaryHost(nodesConfigFile);
		ConfigManager cm = new ConfigManager();
		int postgresPort = cm.getDBPort();
		String postgresData = cm.getDBDir();

		String postgresLog = cm.getLogDir() + File.separator + STRINGS[60] + File.separator + STRINGS[40];

		ConfigStoreConnection conn = ConfigStoreFactory.getConfigStoreConnection();
		String dbUser = conn.getString(STRINGS[38]);

		String hbaFile = postgresData + File.separator + STRINGS[50];
		String encryptedFlag = getProperty(haConfigFile.getAbsolutePath(), REPLICATION_PASSWORD_ENCRYPTED_KEY);
		String dbPass = getProperty(haConfigFile.getAbsolutePath(), REPLICATION_PASSWORD_KEY);
		// A flag equal to STRINGS[31] leaves the replication password as it is; STRINGS[33] means
		// it is stored encrypted and is decrypted first.
		if (!encryptedFlag.equalsIgnoreCase(STRINGS[31])) {
			if (encryptedFlag.equalsIgnoreCase(STRINGS[33])) {
				dbPass = cryptographer.decrypt(dbPass);
			} else {
				new Exception(STRINGS[32] + haConfigFile.getAbsolutePath() + STRINGS[41]);
			}
		}

		try {
			System.setProperty(STRINGS[35], dbPass);

			// stop the database, waiting up to 5 minutes
			PostgresUtil.stopServer(PathFinder.getDBHomeDir(), postgresData, postgresPort);
			// The stop is reissued on every check until the server reports it is down; after 300
			// seconds the rebuild is abandoned with an exception.
			long start = System.currentTimeMillis();
			while (PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), postgresData, postgresPort)) {
				if (System.currentTimeMillis() > (start + (300L * 1000L))) {
					throw new Exception(STRINGS[43]);
				}
				PostgresUtil.stopServer(PathFinder.getDBHomeDir(), postgresData, postgresPort);
			}

			// back up and delete the data directory
			File pgDataDir = new File(postgresData);
			// The backup is a sibling directory named after the data directory with the current
			// milliseconds appended; for a data path "/x/db" at millisecond 1000 it is
			// "/x/db1000". It is made only when the data directory is non-empty, is not removed
			// after a successful rebuild, and an unwritable or undeletable data directory aborts
			// the rebuild before the script runs.
			String oldDirName = postgresData + System.currentTimeMillis();

			if (pgDataDir.exists() && pgDataDir.list().length > 0) {
				if (!FileUtil.canWrite(postgresData)) {
					throw new Exception(postgresData + STRINGS[59]);
				}
				logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[54] + postgresData + "" });
				FileUtil.copyDir(postgresData, oldDirName, true);
				if (!FileUtil.deleteDir(postgresData)) {
					throw new Exception(STRINGS[53] + postgresData + STRINGS[30]);
				}
			}

			// copy the setup script template and fill in its values
			String dbSetupScriptWithPath;
			if (OSUtil.isWindows()) {
				dbSetupScriptWithPath = PathFinder.getPortalHomeDir() + File.separator + PORTAL_SUBDIR_NAME + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + SETUP_SCRIPT_NAME + STRINGS[44];
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + STRINGS[34], dbSetupScriptWithPath, true);
			} else {
				dbSetupScriptWithPath = PathFinder.getPortalHomeDir() + File.separator + PORTAL_SUBDIR_NAME + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + SETUP_SCRIPT_NAME + STRINGS[45];
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + STRINGS[27], dbSetupScriptWithPath, true);
				// The filled-in script will hold the replication password in plain text, so on
				// non-Windows systems the template directory is chmod'ed to 700 first.
				FileUtil.chmod(PathFinder.getPortalHomeDir() + File.separator + PORTAL_SUBDIR_NAME + File.separator + TEMPLATE_SUBDIR_NAME, 700);
			}

			// Backslashes become forward slashes so Windows paths can be put into the script.
			String runtimeHome = PathFinder.getRuntimeDir().replace('\\', '/');
			new TemplateEditor(dbSetupScriptWithPath).replace(STRINGS[28], dbPass).replace(STRINGS[55], runtimeHome).replace(STRINGS[56], pgDataDir.getAbsolutePath()).replace(STRINGS[47], primaryHost)
					.replace(STRINGS[58], getProperty(haConfigFile.getAbsolutePath(), REPLICATION_USER_KEY)).write();

			// run the setup script to create the new data directory
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[42] });

			String templateBin = PathFinder.getPortalHomeDir() + File.separator + PORTAL_SUBDIR_NAME + File.separator + TEMPLATE_SUBDIR_NAME;
			String cmd = PathFinder.addScriptExtension(SETUP_SCRIPT_NAME);
			if (!OSUtil.isWindows()) {
				cmd = "" + File.separator + cmd;
			}

			ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(templateBin, cmd, new String[0]);
			pb.redirectErrorStream(true);

			Process p = pb.start();

			// The whole output is read before waitFor so a full output pipe cannot stall the child
			// process.
			String output = StreamUtil.readStringFromStream(p.getInputStream());

			// Only an exit code of -1 counts as failure here; other results are judged by
			// searching the output for STRINGS[46] below.
			if (-1 == p.waitFor()) {
				logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { output });
				throw new Exception(STRINGS[61]);
			}

			// On a reported failure the partly built data directory is deleted, the backup is
			// copied back, and the script output becomes the exception message.
			if (StringUtils.containsIgnoreCase(output, STRINGS[46])) {
				if (pgDataDir.exists() && pgDataDir.list().length > 0 && !FileUtil.deleteDir(postgresData)) {
					throw new Exception(STRINGS[39] + postgresData + STRINGS[30]);
				}

				// restore the backed up data directory
				if (new File(oldDirName).exists() && new File(oldDirName).list().length > 0) {
					FileUtil.copyDir(oldDirName, postgresData, true);
				}
				throw new Exception(output);
			}
			if (!output.equalsIgnoreCase("")) {
				logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { output });
			}

			// Removes the script, and the password inside it, after a successful run.
			File setupScript = new File(dbSetupScriptWithPath);
			if (setupScript.exists()) {
				setupScript.delete();
			}

			// The template is copied to the access file and to a second name with suffix
			// STRINGS[52]; only the active file then gets the database and replication users
			// filled in.
			if (OSUtil.isWindows()) {
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + STRINGS[29], hbaFile, true);
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + STRINGS[29], hbaFile + STRINGS[52], true);
			} else {
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + STRINGS[37], hbaFile, true);
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + STRINGS[37], hbaFile + STRINGS[52], true);
			}

			new TemplateEditor(hbaFile).replace(STRINGS[48], dbUser).replace(STRINGS[58], getProperty(haConfigFile.getAbsolutePath(), REPLICATION_USER_KEY)).write();

			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[51] });

			// write the database node settings of the new standby
			String dbNodeSettings = postgresData + File.separator + DB_NODE_SETTINGS_FILE_NAME;
			FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + STRINGS[49], dbNodeSettings, true);

			String dbNodeData = postgresData.replace('\\', '/');

			new TemplateEditor(dbNodeSettings).replace(STRINGS[47], primaryHost).replace(STRINGS[58], getProperty(haConfigFile.getAbsolutePath(), REPLICATION_USER_KEY)).replace(STRINGS[28], dbPass)
					.replace(STRINGS[56], dbNodeData).write();

			if (!OSUtil.isWindows()) {
				FileUtil.chmod(postgresData, 700);
			}

			// The URL puts the primary first and then the servers from the HA config.
			updateJdbcUrl(primaryHost, buildServerList(haConfigFile), conn);

			// Restarts with a 5-second gap, waits 5 seconds, then polls every 500 ms for up to 300
			// seconds for the database. It then also polls up to 300 seconds for the web server,
			// which is not started here, before recording this host as a standby.
			PostgresUtil.stopServer(PathFinder.getDBHomeDir(), postgresData, postgresPort);
			Thread.sleep(5000);
			PostgresUtil.startServer(PathFinder.getDBHomeDir(), postgresData, postgresLog, postgresPort);

			Thread.sleep(5000);
			long dbStart = System.currentTimeMillis();
			while (!PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), postgresData, postgresPort)) {
				if (System.currentTimeMillis() > dbStart + (300L * 1000L)) {
					throw new Exception(STRINGS[57]);
				}
				Thread.sleep(500);
			}

			long webStart = System.currentTimeMillis();
			while (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())) {
				if (System.currentTimeMillis() > (webStart + (300L * 1000L))) {
					throw new Exception(STRINGS[36]);
				}
				Thread.sleep(500);
			}
			addStandbyHost(hostname, nodesConfigFile);
			return;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Used when the primary is unreachable and this node acts as primary. The access file is
	 * replaced from the template with only the database and replication users filled in, the data
	 * directory is chmod'ed on non-Windows systems, and the database is stopped and not restarted.
	 * Failures are wrapped in a RuntimeException.
	 */
	public void blockDBAccess(String hostname, File nodesConfigFile, File haConfigFile) throws SecurityException, Exception {

		ConfigManager cm = new ConfigManager();
		int postgresPort = cm.getDBPort();
		String postgresData = cm.getDBDir();

		ConfigStoreConnection conn = ConfigStoreFactory.getConfigStoreConnection();
		String dbUser = conn.getString(STRINGS[38]);

		String hbaFile = postgresData + File.separator + STRINGS[50];
		try {
			if (OSUtil.isWindows()) {
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + STRINGS[29], hbaFile, true);
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + STRINGS[29], hbaFile + STRINGS[52], true);
			} else {
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + STRINGS[37], hbaFile, true);
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + STRINGS[37], hbaFile + STRINGS[52], true);
			}
			new TemplateEditor(hbaFile).replace(STRINGS[48], dbUser).replace(STRINGS[58], getProperty(haConfigFile.getAbsolutePath(), REPLICATION_USER_KEY)).write();

			if (!OSUtil.isWindows()) {

				FileUtil.chmod(postgresData, 700);
			}
			PostgresUtil.stopServer(PathFinder.getDBHomeDir(), postgresData, postgresPort);

			Thread.sleep(5000);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// writes the local host as primary host into the nodes configuration
	private void writePrimaryHost(String localHostName, File connDetailsFile) throws Exception {
		if (connDetailsFile.exists()) {
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[69] + connDetailsFile.getAbsolutePath() + STRINGS[17] });
			try {
				// PropertiesConfiguration changes only this key and saves the whole file again;
				// failures are rethrown with only their message.
				PropertiesConfiguration propertyFile = new PropertiesConfiguration(connDetailsFile);
				propertyFile.setProperty(PRIMARY_HOST_KEY, localHostName);
				propertyFile.save();
			} catch (Exception e) {
				throw new Exception(e.getLocalizedMessage());
			}
		} else {
			throw new Exception(STRINGS[18] + connDetailsFile.getAbsolutePath() + STRINGS[17]);
		}
	}

	/**
	 * Rebuilds the standby list without every entry that IPUtil.isHostIdentical matches to the
	 * given host, so an alias of the host is removed too. A missing file or missing key throws; if
	 * no entry matches, the unchanged list is saved anyway.
	 */
	private void removeStandbyHost(String localhostName, File serverListFile) throws Exception {
		if (serverListFile.exists()) {
			String standbyHosts = getProperty(serverListFile.getAbsolutePath(), STANDBY_HOSTS_KEY);
			String remainingHosts = "";
			String[] hostList = standbyHosts.split(STRINGS[14]);
			for (int i = 0; i < hostList.length; i++) {
				if (!IPUtil.isHostIdentical(hostList[i], localhostName)) {
					if (remainingHosts == "") {
						remainingHosts = hostList[i];
					} else {
						remainingHosts = remainingHosts + "" + hostList[i];
					}
				}
			}

			try {
				PropertiesConfiguration propertyFile = new PropertiesConfiguration(serverListFile);
				propertyFile.setProperty(STANDBY_HOSTS_KEY, remainingHosts);
				propertyFile.save();
			} catch (Exception e) {
				throw new Exception(e.getLocalizedMessage());
			}

		} else {
			throw new Exception(STRINGS[18] + serverListFile.getAbsolutePath() + STRINGS[17]);
		}
	}

	/**
	 * Called by the monitor when the HA files stay missing for 10 seconds; the order is access
	 * file and database restart, default JDBC URL, then index cluster settings restored from
	 * backup.
	 */
	private void resetConfiguration(ConfigStoreConnection conn) throws Exception {
		logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[71] });
		resetDBConnection(conn);

		logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[72] });
		resetJdbcUrl(conn);

		logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[70] });
		resetIndexClusterSetting();

	}

	public void resetDBConnection(ConfigStoreConnection conn) throws Exception {
		String dbUser = conn.getString(STRINGS[38]);
		String postgresData = new ConfigManager().getDBDir();
		String hbaFile = postgresData + File.separator + STRINGS[50];

		// A standby first writes its marker file, which adds a 10-second pause when the node
		// settings file exists.
		if (currentRole() == ROLE_STANDBY) {
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[123] });
			createMarkerFile();
		}

		logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[126] });
		stopDatabaseServer();

		logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[125] });

		// The access file and its STRINGS[52] copy come from the SQL template directory, not the
		// HA templates, and only the database user is filled in before the database is started
		// again.
		if (OSUtil.isWindows()) {
			FileUtil.copyFile(PathFinder.getTemplateSQLDir() + File.separator + STRINGS[127], hbaFile, true);
			FileUtil.copyFile(PathFinder.getTemplateSQLDir() + File.separator + STRINGS[127], hbaFile + STRINGS[52], true);
		} else {
			FileUtil.copyFile(PathFinder.getTemplateSQLDir() + File.separator + STRINGS[124], hbaFile, true);
			FileUtil.copyFile(PathFinder.getTemplateSQLDir() + File.separator + STRINGS[124], hbaFile + STRINGS[52], true);

		}
		new TemplateEditor(hbaFile).replace(STRINGS[48], dbUser).write();
		logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[128] });
		startDatabaseServer();
	}

	// restores the web adaptor machine saved in the backup directory
	public void resetWebAdaptor() throws Exception {
		// Only the first registered web adaptor is considered. Nothing changes when there is none,
		// when the backup directory or its config file is missing, or when the saved machine name
		// identifies the same host as the current one.
		String webAdaptorName = null;
		SiteManager.getInstance().assertSiteConfigured();
		WebAdaptor[] webAdaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();

		WebAdaptor webAdaptor = null;
		if (webAdaptors.length > 0) {
			webAdaptor = webAdaptors[0];
			webAdaptorName = webAdaptor.getMachineName();
		}

		if (webAdaptorName != null && !webAdaptorName.equals("")) {
			String backupDir = PathFinder.getPortalHomeDir() + PORTAL_SUBDIR_NAME + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + File.separator + BACKUP_DIR_NAME;
			if (!new File(backupDir).exists()) {
				return;
			}
			String configPropertiesFile = backupDir + File.separator + CONFIG_PROPERTIES_FILE_NAME;
			File configFile = new File(configPropertiesFile);
			if (configFile.exists() && configFile.isFile()) {
				ConfigManager cm = new ConfigManager();
				String webAdaptorPath = getProperty(configPropertiesFile, WEB_ADAPTOR_PATH_KEY);
				String oldWebAdaptorName = getProperty(configPropertiesFile, WEB_ADAPTOR_MACHINE_KEY);
				String oldWebAdaptorIP = IPUtil.getIPFromHost(oldWebAdaptorName);
				int webAdaptorPort = cm.getWebAdaptorHttpPort();
				int webAdaptorPortSsl = cm.getWebAdaptorHttpsPort();
				if (!IPUtil.isHostIdentical(oldWebAdaptorName, webAdaptorName)) {
					// Keeps the adaptor's id, restores the saved machine name and path, resolves
					// the IP of that name now, and uses the currently configured HTTP and HTTPS
					// ports.
					WebAdaptor wa = new WebAdaptor(webAdaptor.getId(), oldWebAdaptorName, oldWebAdaptorIP, null, webAdaptorPath, webAdaptorPort, webAdaptorPortSsl);
					SiteManager.getInstance().getSystemManager().editWebAdaptor(wa, false);

				}
			}
		}
	}

	// restores the index cluster settings saved in the backup directory
	public void resetIndexClusterSetting() throws Exception {
		String backupDir = PathFinder.getPortalHomeDir() + PORTAL_SUBDIR_NAME + File.separator + TEMPLATE_SUBDIR_NAME + File.separator + File.separator + BACKUP_DIR_NAME;
		if (!new File(backupDir).exists()) {
			return;
		}

		// The index settings and the cluster settings are handled separately, and each one is
		// copied back over the web apps copy only when a backup of that file exists.
		String indexSettingsFile = PathFinder.getWebAppsDir() + File.separator + STRINGS[74] + File.separator + STRINGS[73] + File.separator + INDEX_SETTINGS_FILE_NAME;
		String contentIndexSettingsBackup = backupDir + File.separator + INDEX_SETTINGS_FILE_NAME;

		if (new File(contentIndexSettingsBackup).exists()) {
			FileUtil.copyFile(contentIndexSettingsBackup, indexSettingsFile, true);
		}

		indexSettingsFile = PathFinder.getWebAppsDir() + File.separator + STRINGS[74] + File.separator + STRINGS[73] + File.separator + CLUSTER_SETTINGS_FILE_NAME;
		contentIndexSettingsBackup = backupDir + File.separator + CLUSTER_SETTINGS_FILE_NAME;

		if (new File(contentIndexSettingsBackup).exists()) {
			FileUtil.copyFile(contentIndexSettingsBackup, indexSettingsFile, true);
		}
	}

	// writes the default jdbc url into the connection files and the config xml
	public void resetJdbcUrl(ConfigStoreConnection configStoreConn) throws Exception {
		String configFileName = STRINGS[90];
		String postgresData = new ConfigManager().getDBDir();
		// The default URL is written to the connection file and its copy in the data directory
		// before the XML is touched, so a failure below leaves those files already reset. Every
		// node from XPath STRINGS[81] with a non-empty STRINGS[79] attribute gets the default; if
		// none qualifies, FileNotFoundException is thrown even though the file was read.
		configStoreConn.put(STRINGS[82], DEFAULT_JDBC_URL);
		ConfigStoreFactory.writeConnectionToDisk(configStoreConn);
		ConfigStoreFactory.writeConnectionToDisk(configStoreConn, new File(postgresData + File.separator + "" + DB_CONNECTION_FILE_NAME).getAbsolutePath());
		String configFile = PathFinder.getRuntimeDir() + File.separator + STRINGS[75] + File.separator + STRINGS[85] + File.separator + STRINGS[83] + File.separator + STRINGS[89] + File.separator + configFileName;
		Document configDoc = XMLUtil.openXMLDocument(configFile);
		if (configDoc == null) {
			throw new FileNotFoundException(STRINGS[84] + configFile + STRINGS[88]);
		}
		boolean updated = false;
		Object results = XMLUtil.runXPathQuery(STRINGS[81], configDoc, XPathConstants.NODESET);
		String xpathValue;

		if (results != null && results instanceof NodeList) {
			NodeList nodes = (NodeList) results;
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				xpathValue = node.getAttribute(STRINGS[79]);
				if (xpathValue != null && !xpathValue.equalsIgnoreCase("")) {
					node.setAttribute(STRINGS[79], DEFAULT_JDBC_URL);
					updated = true;
				}
			}
		}

		if (updated) {
			XMLUtil.writeXMLDocument(configDoc, configFile);
			return;
		}
		throw new FileNotFoundException(STRINGS[86] + configFile + STRINGS[88]);
	}

	/**
	 * The file must exist and the host must not be the primary. The host is appended only when no
	 * entry IPUtil.isHostIdentical matches it, and an empty list becomes just the host; the list
	 * is saved in every case.
	 */
	private void addStandbyHost(String localhostName, File serverListFile) throws Exception {
		if (serverListFile.exists()) {
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[20] + localhostName + STRINGS[10] + STANDBY_HOSTS_KEY + STRINGS[13] + serverListFile.getAbsolutePath() + STRINGS[17] });
		} else {
			throw new Exception(STRINGS[18] + serverListFile.getAbsolutePath() + STRINGS[17]);
		}
		String primary = readPrimaryHost(serverListFile);
		if (containsHost(primary, localhostName)) {
			throw new Exception(STRINGS[19] + localhostName + STRINGS[16] + primary + STRINGS[21] + localhostName + "");
		}
		String standbyHosts = getProperty(serverListFile.getAbsolutePath(), STANDBY_HOSTS_KEY);
		boolean alreadyListed = false;
		String[] hostList = standbyHosts.split(STRINGS[14]);
		for (int i = 0; i < hostList.length; i++) {
			if (IPUtil.isHostIdentical(hostList[i], localhostName)) {
				alreadyListed = true;
				break;
			}
		}

		if (!alreadyListed) {
			if (standbyHosts.equalsIgnoreCase("")) {
				standbyHosts = localhostName;
			} else {
				standbyHosts += "" + localhostName;
			}
		}

		try {
			PropertiesConfiguration propertyFile = new PropertiesConfiguration(serverListFile);
			propertyFile.setProperty(STANDBY_HOSTS_KEY, standbyHosts);
			propertyFile.save();
		} catch (Exception e) {
			throw new Exception(e.getLocalizedMessage());
		}
	}

	/**
	 * Reads the file on every call without caching. A missing file, a load failure or a missing
	 * key each throw PortalException. The value is returned untrimmed, so callers trim it where
	 * needed.
	 */
	public static String getProperty(String propertiesFile, String key) throws Exception {
		if (!new File(propertiesFile).exists()) {
			throw new PortalException(STRINGS[68] + propertiesFile + "");
		}
		Properties p = null;
		FileInputStream fis = null;
		try {
			p = new Properties();
			fis = new FileInputStream(propertiesFile);
			p.load(fis);
		} catch (Exception e) {
			throw new PortalException(e.getLocalizedMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (Exception e) {
					fis = null;
				}
			}
		}
		if (!p.containsKey(key)) {
			throw new PortalException(STRINGS[115] + key + STRINGS[114]);
		}
		return p.getProperty(key);
	}

	/**
	 * Like the two-argument form, but with required false an absent key returns null instead of
	 * throwing.
	 */
	public static String getProperty(String propertiesFile, String key, boolean required) throws Exception {
		if (!new File(propertiesFile).exists()) {
			throw new PortalException(STRINGS[68] + propertiesFile + "");
		}
		Properties p = null;
		FileInputStream fis = null;
		try {
			p = new Properties();
			fis = new FileInputStream(propertiesFile);
			p.load(fis);
		} catch (Exception e) {
			throw new PortalException(e.getLocalizedMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (Exception e) {
					fis = null;
				}
			}
		}
		if (!p.containsKey(key) && required) {
			throw new PortalException(STRINGS[115] + key + STRINGS[114]);
		}
		return p.getProperty(key);
	}

	/**
	 * PortalException is thrown here under a throws RuntimeException clause, which the compiler
	 * only accepts for an unchecked exception, so PortalException is unchecked.
	 */
	public static void setProperty(String propertiesFile, String key, String value) throws RuntimeException {
		if (!new File(propertiesFile).exists()) {
			throw new PortalException(STRINGS[68] + propertiesFile + "");
		}
		try {
			PropertiesConfiguration propertyFile = new PropertiesConfiguration(propertiesFile);
			propertyFile.setProperty(key, value);
			propertyFile.save();
		} catch (ConfigurationException e) {
			throw new PortalException(e.getLocalizedMessage());
		}
	}

	/**
	 * A TCP connect with a 5-second timeout; an unknown host, a refused connection or a timeout
	 * all give false, and the socket is closed in every case. Each probe of an unreachable host
	 * can take up to 5 seconds.
	 */
	private boolean isPortOpen(String host, int port) {
		Socket socket = new Socket();
		boolean status;
		try {
			socket.setReuseAddress(true);
			socket.connect(new InetSocketAddress(host, port), 5 * 1000);
			status = socket.isConnected();
		} catch (Exception e) {
			status = false;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		return status;
	}

	// a jdbc url listing more than one server means a multi-node deployment
	private boolean isMultiNodeCluster(ConfigStoreConnection conn) throws Exception {
		boolean isMultiNode = false;

		String dbURL = conn.getString(STRINGS[82]);
		// Two or more entries from Util.splitJDBCUrlsIntoServers mean multi-node; one entry means
		// a single server.
		if (Util.splitJDBCUrlsIntoServers(dbURL).size() > 1) {
			isMultiNode = true;
		}
		return isMultiNode;
	}

	// updates the jdbc url when it no longer matches the configured servers
	private void syncJdbcUrl(ConfigStoreConnection conn) throws Exception {
		boolean doUpdate = false;
		// An update is needed when the number of hosts differs, when the URL's first host is not
		// the primary, or when any configured server is missing from the URL. For example, with
		// configured servers A then B and a URL listing B then A, the counts match but B is not
		// the primary A, so the URL is rewritten.
		String currentHosts = getServersFromJDBCUrls(conn.getString(STRINGS[82]));
		ConfigManager cm = new ConfigManager();

		File nodesConfigFile = new File(cm.getContentDir() + File.separator + HA_CONTENT_DIR_NAME + File.separator + HA_DIR_NAME, NODES_CONFIG_FILE_NAME);
		File serverListFile = new File(cm.getContentDir() + File.separator + HA_CONTENT_DIR_NAME + File.separator + HA_DIR_NAME, HA_CONFIG_FILE_NAME);
		if (serverListFile.exists() && serverListFile.isFile() && nodesConfigFile.exists() && nodesConfigFile.isFile()) {
			String serverList = buildServerList(serverListFile);
			String primaryHost = readPrimaryHost(nodesConfigFile);
			String[] serverArray = serverList.split(STRINGS[14]);
			String[] currentHostArray = currentHosts.split(STRINGS[14]);
			if (serverArray.length != currentHostArray.length || !IPUtil.isHostIdentical(primaryHost, currentHostArray[0])) {
				doUpdate = true;
			} else {
				for (String server : serverArray) {
					if (!containsHost(server, currentHosts)) {
						doUpdate = true;
						break;
					}
				}
			}

			if (doUpdate) {
				updateJdbcUrl(primaryHost, serverList, conn);

				// Only on Windows are the replication ports checked and written to the index
				// settings after a URL change.
				if (OSUtil.isWindows()) {
					reserveClusterPorts(serverList);
				}

			}
		}

	}

	/**
	 * True only when the HA directory exists and both files in it are regular files.
	 */
	private boolean hasHaConfigFiles() throws Exception {
		ConfigManager cm = new ConfigManager();
		String srvDir = cm.getContentDir() + File.separator + HA_CONTENT_DIR_NAME + File.separator + HA_DIR_NAME;

		boolean result = false;
		if (!new File(srvDir).exists()) {
			return false;
		}
		File nodesConfigFile = new File(srvDir, NODES_CONFIG_FILE_NAME);
		File connDetailsFile = new File(srvDir, HA_CONFIG_FILE_NAME);
		if (connDetailsFile.exists() && connDetailsFile.isFile() && nodesConfigFile.exists() && nodesConfigFile.isFile()) {
			result = true;
		}
		return result;
	}

	private boolean isHostInServerList(String host, File serverListFileName) throws Exception {
		boolean isHostInList = false;
		// Exceptions from reading the list, such as the primary also appearing among the standbys,
		// reach the caller.
		String serverList = buildServerList(serverListFileName);
		if (containsHost(host, serverList)) {

			isHostInList = true;
		}

		return isHostInList;
	}

	/**
	 * The checks run in this order and stop at the first mismatch; each check logs its own
	 * warning.
	 */
	private boolean isStandbyConfigValid(File connDetailsFile, ConfigStoreConnection conn) throws Exception {
		if (!credentialsMatch(connDetailsFile, conn)) {
			return false;
		}

		if (!dbSettingsMatch(connDetailsFile)) {
			return false;
		}

		if (!indexKeysMatch(connDetailsFile)) {
			return false;
		}

		if (!sharedKeysMatch(connDetailsFile)) {
			return false;
		}

		return true;

	}

	// compares the database credentials with those of the config store
	private boolean credentialsMatch(File connDetailsFile, ConfigStoreConnection conn) throws Exception {
		// The database password in the HA file is always decrypted, with no flag, then both values
		// are compared with the config store's user and password using null-safe
		// StringUtils.equals.
		String userName = getProperty(connDetailsFile.getAbsolutePath(), DB_USER_KEY).trim();
		String password = cryptographer.decrypt(getProperty(connDetailsFile.getAbsolutePath(), DB_PASSWORD_KEY).trim());
		if (StringUtils.equals(userName, conn.getString(STRINGS[38])) && StringUtils.equals(password, conn.getString(STRINGS[62]))) {
			return true;
		}
		logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { STRINGS[139] });
		return false;
	}

	// compares the token shared key with the local one
	private boolean sharedKeysMatch(File connDetailsFile) throws Exception {
		new ConfigManager();
		String primaryConfigFile = PathFinder.getConfigDir() + File.separator + CONFIG_PROPERTIES_FILE_NAME;
		String prefix = STRINGS[117];
		// A shared key starting with STRINGS[117] is stored encrypted after that prefix. The local
		// key is decrypted either when it has the prefix or, without it, when its flag equals
		// STRINGS[33].
		String primarySharedKey = new TokenConfig(getProperty(connDetailsFile.getAbsolutePath(), TOKEN_CONFIG_KEY)).getSharedKey();
		if (primarySharedKey.startsWith(prefix)) {
			String encrypted = primarySharedKey.substring(prefix.length());
			primarySharedKey = cryptographer.decrypt(encrypted);
		}
		String masterSharedKey = getProperty(primaryConfigFile, SHARED_KEY_KEY, false);
		String masterSharedKeyEncryptedKey = getProperty(primaryConfigFile, SHARED_KEY_ENCRYPTED_KEY, false);

		if (masterSharedKey.startsWith(prefix)) {
			String encryptedKey = masterSharedKey.substring(prefix.length());
			masterSharedKey = cryptographer.decrypt(encryptedKey);
		} else {
			if (masterSharedKeyEncryptedKey.equalsIgnoreCase(STRINGS[33])) {
				masterSharedKey = cryptographer.decrypt(masterSharedKey);
			}
		}
		if (StringUtils.equals(primarySharedKey, masterSharedKey)) {
			return true;
		}
		logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { STRINGS[118] });
		return false;
	}

	// compares the index secret with the local index server properties
	private boolean indexKeysMatch(File connDetailsFile) throws Exception {
		// Here the HA value is encrypted rather than the local one decrypted, so a match needs
		// encrypt to produce exactly the text stored in the local index server properties.
		String serverSecret = getProperty(connDetailsFile.getAbsolutePath(), INDEX_SECRET_KEY).trim();
		if (getProperty(connDetailsFile.getAbsolutePath(), INDEX_SECRET_ENCRYPTED_KEY).equalsIgnoreCase(STRINGS[31])) {
			// the local value is stored encrypted
			serverSecret = cryptographer.encrypt(serverSecret);
		}
		if (StringUtils.equals(serverSecret, getProperty(PathFinder.getIndexServerPropertiesFilePath(), INDEX_SECRET_KEY).trim())) {
			return true;
		}
		logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { STRINGS[91] });
		return false;
	}

	// checks the replication settings in the database access file and node settings
	private boolean dbSettingsMatch(File connDetailsFile) throws Exception {
		// Only the first access-file line containing STRINGS[153] is checked and must contain the
		// replication user; if no line matches, that check passes. On a node with settings the
		// connection info must contain both user and password. All matches are case-insensitive
		// substrings, so a user "rep" is also found inside a longer word.
		ConfigManager cm = new ConfigManager();
		String replicationUser = getProperty(connDetailsFile.getAbsolutePath(), REPLICATION_USER_KEY).trim();
		String clientPassword = getProperty(connDetailsFile.getAbsolutePath(), REPLICATION_PASSWORD_KEY).trim();
		if (getProperty(connDetailsFile.getAbsolutePath(), REPLICATION_PASSWORD_ENCRYPTED_KEY).equalsIgnoreCase(STRINGS[33])) {
			clientPassword = cryptographer.decrypt(clientPassword);
		}

		List<String> lines = Files.readAllLines(Paths.get(cm.getDBDir(), STRINGS[50]), StandardCharsets.UTF_8);
		for (String line : lines) {
			String l = line.trim();
			if (StringUtils.containsIgnoreCase(l, STRINGS[153])) {
				if (!StringUtils.containsIgnoreCase(l, replicationUser)) {
					logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { STRINGS[152] });
					return false;
				}
				break;
			}
		}
		File hostConfigFile = new File(cm.getDBDir(), DB_NODE_SETTINGS_FILE_NAME);
		if (hostConfigFile.exists()) {
			String connectionInfo = getProperty(hostConfigFile.getAbsolutePath(), STRINGS[149]);
			if (!StringUtils.containsIgnoreCase(connectionInfo, replicationUser) || !StringUtils.containsIgnoreCase(connectionInfo, clientPassword)) {
				logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { STRINGS[154] });
				return false;
			}
		}

		return true;
	}

	/**
	 * Compares the configured web adaptor URL with the first registered adaptor's URL through
	 * URI.equals, and throws when no adaptor is registered.
	 */
	private boolean webAdaptorUrlMatches() throws Exception {
		WebAdaptor webAdaptor = null;
		String registeredUrl = null;
		String webAdaptorUrl = new ConfigManager().getWebAdaptorUrl();
		SiteManager.getInstance().assertSiteConfigured();
		WebAdaptor[] webAdaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
		if (webAdaptors.length > 0) {
			webAdaptor = webAdaptors[0];
			registeredUrl = webAdaptor.getURL();
		}
		if (webAdaptor == null) {
			throw new Exception(STRINGS[113]);
		}
		URI inputURL = new URI(webAdaptorUrl);
		URI waURL = new URI(registeredUrl);
		if (inputURL.equals(waURL)) {
			return true;
		}
		logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { STRINGS[151] });
		return false;
	}

	/**
	 * Saves the first registered adaptor again with its current values, and throws when none is
	 * registered.
	 */
	public void updateWebAdaptor() throws Exception {
		SiteManager.getInstance().assertSiteConfigured();
		WebAdaptor[] webAdaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
		WebAdaptor webAdaptor = null;
		if (webAdaptors.length > 0) {
			webAdaptor = webAdaptors[0];
		}
		if (webAdaptor == null) {
			throw new Exception(STRINGS[113]);
		}
		SiteManager.getInstance().getSystemManager().editWebAdaptor(webAdaptor, false);
	}

	// writes the jdbc url for the given servers into the connection files and the config xml
	public void updateJdbcUrl(String masterNode, String servers, ConfigStoreConnection conn) throws Exception {
		logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[87] });
		String configFileName = STRINGS[90];
		String postgresData = new ConfigManager().getDBDir();

		// With master M and servers A, B, the URL lists M, then A, then B, each with the
		// AdminProperties port; when the first server is M itself, it appears only once, and any
		// later entry identical to M is skipped, so the master is never listed twice.
		String[] hosts = servers.split(STRINGS[14]);
		if (hosts != null && hosts.length > 0) {
			// the master node always comes first
			String hostPorts = "";

			for (int i = 0; i < hosts.length; i++) {
				String host = hosts[i];
				if (i == 0) {
					if (IPUtil.isHostIdentical(masterNode, host)) {
						hostPorts = masterNode + "" + AdminProperties.get(STRINGS[15]);
					} else {
						hostPorts = masterNode + "" + AdminProperties.get(STRINGS[15]) + "" + host + "" + AdminProperties.get(STRINGS[15]);
					}
				} else if (!IPUtil.isHostIdentical(masterNode, host)) {
					hostPorts += "" + host + "" + AdminProperties.get(STRINGS[15]);
				}
			}
			String jdbcStr = STRINGS[65] + hostPorts + "" + AdminProperties.get(STRINGS[64]);

			// As in resetJdbcUrl, the connection files are written before the XML is opened, so a
			// missing or unmatched XML file leaves them already updated.
			conn.put(STRINGS[82], jdbcStr);
			ConfigStoreFactory.writeConnectionToDisk(conn);
			ConfigStoreFactory.writeConnectionToDisk(conn, new File(postgresData + File.separator + "" + DB_CONNECTION_FILE_NAME).getAbsolutePath());

			String configFile = PathFinder.getRuntimeDir() + File.separator + STRINGS[75] + File.separator + STRINGS[85] + File.separator + STRINGS[83] + File.separator + STRINGS[89] + File.separator + configFileName;
			Document configDoc = XMLUtil.openXMLDocument(configFile);
			if (configDoc == null) {
				throw new FileNotFoundException(STRINGS[84] + configFile + STRINGS[88]);
			}
			boolean updated = false;
			Object results = XMLUtil.runXPathQuery(STRINGS[81], configDoc, XPathConstants.NODESET);
			String xpathValue;

			if (results != null && results instanceof NodeList) {
				NodeList nodes = (NodeList) results;
				for (int i = 0; i < nodes.getLength(); i++) {
					Element node = (Element) nodes.item(i);
					xpathValue = node.getAttribute(STRINGS[79]);
					if (xpathValue != null && !xpathValue.equalsIgnoreCase("")) {
						node.setAttribute(STRINGS[79], jdbcStr);
						updated = true;
					}
				}
			}

			if (updated) {
				XMLUtil.writeXMLDocument(configDoc, configFile);
				return;
			}
			throw new FileNotFoundException(STRINGS[86] + configFile + STRINGS[88]);
		}
		throw new Exception(STRINGS[80]);
	}

	// extracts the host names from a jdbc url listing several servers
	public String getServersFromJDBCUrls(String jdbcURL) {
		String servers = "";
		// The host segment is taken from two characters past the first occurrence of STRINGS[9];
		// syncJdbcUrl splits the result on STRINGS[14] to compare it with the configured servers.
		int startIdx = jdbcURL.indexOf(STRINGS[9]);
		String[] hosts = jdbcURL.substring(startIdx + 2, jdbcURL.indexOf("", startIdx + 3)).split("");
		for (int i = 0; i < hosts.length; i++) {
			String str = hosts[i];
			// strip the port
			str = str.substring(0, str.indexOf(""));
			if (servers.equalsIgnoreCase("")) {
				servers = str.trim();
			} else {
				servers += "" + str.trim();
			}
		}

		return servers;
	}

	// writes the cluster hosts and ports into the index settings
	private void reserveClusterPorts(String serverList) throws Exception {
		String localHostName = IPUtil.getFQLocalHost().toLowerCase();

		logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[92] });

		String localHostNameKey = STRINGS[93];
		String portalReplicationHostsKey = STRINGS[97];
		String portalReplicationSyncHostsKey = STRINGS[111];
		String postgresReplicationHostsKey = STRINGS[102];
		String postgresWalSenderHostsKey = STRINGS[104];
		String portalReplicationCommunicationPortKey = STRINGS[98];
		String portalReplicationConnectionTimeoutSecondsKey = STRINGS[100];
		String postgresWalSenderTimeOutKey = STRINGS[95];
		String postgresWalSenderAuthenticationKey = STRINGS[101];
		String indexSettingsFile = PathFinder.getWebAppsDir() + File.separator + STRINGS[74] + File.separator + STRINGS[73] + File.separator + INDEX_SETTINGS_FILE_NAME;

		// All four fixed ports must be free locally before anything is written; the first busy
		// port throws its own message and leaves the settings file untouched.
		if (!IPUtil.isPortAvailable(57900)) {
			throw new Exception(STRINGS[110]);
		}

		if (!IPUtil.isPortAvailable(57800)) {
			throw new Exception(STRINGS[96]);
		}

		if (!IPUtil.isPortAvailable(57950)) {
			throw new Exception(STRINGS[99]);
		}

		if (!IPUtil.isPortAvailable(57975)) {
			throw new Exception(STRINGS[112]);
		}

		try {

			EnhancedProperties ep = new EnhancedProperties(indexSettingsFile);
			// The local host key must already exist in the file; the replication port and timeout
			// values are set, and each host list below reuses as its port the value written just
			// above for the matching key. Any failure is wrapped in a RuntimeException.
			if (!ep.containsKey(localHostNameKey)) {
				throw new Exception(STRINGS[103] + localHostNameKey + STRINGS[108] + indexSettingsFile + STRINGS[106]);
			}
			ep.setProperty(portalReplicationCommunicationPortKey, STRINGS[109]);
			ep.setProperty(portalReplicationConnectionTimeoutSecondsKey, STRINGS[107]);

			ep.setProperty(postgresWalSenderTimeOutKey, STRINGS[94]);
			ep.setProperty(postgresWalSenderAuthenticationKey, STRINGS[105]);

			ep.setProperty(localHostNameKey, localHostName);

			ep.setProperty(portalReplicationHostsKey, buildClusterHostList(serverList, localHostName, STRINGS[109]));
			ep.setProperty(portalReplicationSyncHostsKey, buildClusterHostList(serverList, localHostName, STRINGS[107]));

			ep.setProperty(postgresReplicationHostsKey, buildClusterHostList(serverList, localHostName, STRINGS[94]));
			ep.setProperty(postgresWalSenderHostsKey, buildClusterHostList(serverList, localHostName, STRINGS[105]));

			ep.save();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	// host list with the local host first, each host with the given port
	private String buildClusterHostList(String serverList, String localHost, String port) {
		// split always returns at least one element, so the first iteration always assigns the
		// list and the result is never null. With local L and servers A, L, B, the result lists L,
		// then A, then B, each with the port; L is skipped at its later position.
		String hostList = null;
		String[] serverArray = serverList.split(STRINGS[14]);
		for (int i = 0; i < serverArray.length; i++) {
			String host = serverArray[i];
			if (i == 0) {
				if (IPUtil.isHostIdentical(localHost, host)) {
					hostList = localHost + "" + port + "";
				} else {
					hostList = localHost + "" + port + "" + "" + host + "" + port + "";
				}
			} else if (!IPUtil.isHostIdentical(localHost, host)) {
				hostList = hostList + "" + host + "" + port + "";
			}
		}

		return hostList;
	}

	// compares the configured primary host with the master in the database node settings
	private boolean isLocalNodeMaster(File connDetailsFile) throws Exception {
		String primaryHost = readPrimaryHost(connDetailsFile);
		Map<String, String> dbStatus = readDbNodeSettings();
		// An empty map means the node settings file is missing, which throws; otherwise the result
		// reports whether the master named there is the configured primary.
		if (dbStatus != null && dbStatus.size() != 0) {
			String masterServer = dbStatus.get(STRINGS[138]);
			if (IPUtil.isHostIdentical(primaryHost, masterServer)) {
				logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[137] + masterServer + STRINGS[134] + primaryHost + "" });
				return true;
			}
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { STRINGS[137] + masterServer + STRINGS[135] + primaryHost + "" });
			return false;
		}

		throw new Exception(STRINGS[136]);
	}

	// the first standby host with an open database port is taken as active
	private boolean isHostActiveMaster(String localHost, int postgresPort, String standbyHosts) throws Exception {
		String activeServer = null;

		// Standbys are tried in list order and the first with an open port wins; with none open it
		// throws. For standbys A and B, where A refuses and B answers, the result is true only if
		// the local host is B.
		String[] standbyServers = standbyHosts.split(STRINGS[14]);
		for (int i = 0; i < standbyServers.length; i++) {
			if (isPortOpen(standbyServers[i], postgresPort)) {
				activeServer = standbyServers[i];
				break;
			}
		}
		if (activeServer == null) {
			throw new Exception(STRINGS[146]);
		}
		return IPUtil.isHostIdentical(localHost, activeServer);
	}

	// tries to open a jdbc connection to the database on the given host
	private boolean canConnectToDatabase(String host, int postgresPort) {

		boolean connectedToDb = false;

		// The port probe comes first so a closed port returns false without a JDBC attempt. The
		// URL takes its port from AdminProperties; the argument is used for the probe and the log
		// message, and both callers pass that same property value.
		if (isPortOpen(host, postgresPort)) {
			String jdbcUrl = STRINGS[65] + host + "" + AdminProperties.get(STRINGS[15]) + "" + AdminProperties.get(STRINGS[64]);

			Connection con = null;
			ConfigStoreConnection conn = null;
			try {
				// If the config store cannot be obtained, conn stays null and the credential
				// lookup below throws; that is caught and logged, and the result stays false. The
				// connection is closed at once, since only the ability to connect is tested.
				try {
					conn = ConfigStoreFactory.getConfigStoreConnection();
				} catch (Exception ex) {
				}
				con = DriverManager.getConnection(jdbcUrl, conn.getString(STRINGS[38]), conn.getString(STRINGS[62]));
				if (con != null) {
					connectedToDb = true;
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { STRINGS[63] + host + "" + postgresPort + "" + e.getMessage() + "" });
			} finally {
				if (con != null) {
					try {
						con.close();
					} catch (Exception e) {
					}
				}

			}
		}

		return connectedToDb;
	}

	private boolean containsHost(String host, String hostList) throws Exception {
		boolean isHostInList = false;
		// Matches entries through IPUtil.isHostIdentical and stops at the first hit; a null list
		// throws a NullPointerException on split.
		String[] hosts = hostList.split(STRINGS[14]);
		for (int i = 0; i < hosts.length; i++) {
			if (IPUtil.isHostIdentical(host, hosts[i])) {
				isHostInList = true;
				break;
			}
		}

		return isHostInList;
	}

}
