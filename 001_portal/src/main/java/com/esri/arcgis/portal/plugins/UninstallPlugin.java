/*
 * Node agent plugin whose only real work is in uninstall, which first deletes files accepted by
 * ExtensionFilter under a fixed runtime subdirectory and then deletes the paths listed in a
 * bundled resource, relative to the portal home. The logger is set in load, so load must run
 * before uninstall or the first log call fails. Log texts and names are read from STRINGS by fixed
 * index. The other lifecycle methods do nothing, and the plugin reports itself as not periodic.
 */
package com.esri.arcgis.portal.plugins;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class UninstallPlugin implements NodeAgentPlugin {
	
	private Logger logger;	

	private static final String[] STRINGS;

	public static void main(String[] args) {
	}

	// The plugin's texts are stored XOR-masked and decoded once at class load.
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		// Each decoded entry keeps its index, so STRINGS[n] comes from encoded[n], and the methods
		// below depend on that order.
		for (int n = 0; n < encoded.length; n++) {
			decoded[n] = decode(encoded[n]);
		}
		STRINGS = decoded;
	}

	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 5;
				break;
			case 1:
				mask = 124;
				break;
			case 2:
				mask = 81;
				break;
			case 3:
				mask = 95;
				break;
			default:
				mask = 100;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

@Override
public String getName() {
	return STRINGS[10];
}

@Override
public  void load(Map<String, String> props, NodeAgentContext context)
		throws NodeAgentException {
	this.logger = context.getLogger();
}
@Override
public  boolean isPeriodicTask() {
	return false;
}
@Override
public  long getPeriodicInterval() {
	return 0;
}
@Override
public  void install() throws NodeAgentException {
}
@Override
public  void start() throws NodeAgentException {
}
@Override
public  void stop() throws NodeAgentException {
}

@Override
public void uninstall() throws NodeAgentException {
		File upgradeFile = PathFinder.getUpgradeFile();
		// Both branches run the same deletion; the upgrade file only changes which message is
		// logged.
		if (upgradeFile.exists()) {
			cleanAfterUpgrade();
			return;
		}
		cleanAfterMissingUpgrade();
	}

	private void cleanAfterMissingUpgrade() {
		this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[]{STRINGS[6]});
		deleteRuntimeFiles();
	}

	private void cleanAfterUpgrade() {
		this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[]{STRINGS[4]});
		deleteRuntimeFiles();
	}

	private void deleteRuntimeFiles() {
		try {
			// Runtime files go first and the list resource second; any exception in this block,
			// including from processListFile, is logged at DEBUG and skips the remaining steps.
			String home = PathFinder.getRuntimeDir() + File.separator;
			String warDir = home + STRINGS[8] + File.separator + STRINGS[9];
			File dir = new File(warDir);
			List<File> files = FileUtil.findFiles(dir, new ExtensionFilter());
			for (File f : files) {
				deleteFile(f.getAbsolutePath());
			}
			processListFile(STRINGS[7]);
		} catch (Exception e) {
			this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[] { e.getLocalizedMessage() });
		}
	}

	// Deletes every path listed in the given resource, relative to the portal home directory.
	private void processListFile(String pathsRes) throws Exception {
		InputStream in = FileUtil.getFileResourceAsStream(getClass(),
				pathsRes);
		// If the resource is not found, in is null and nothing is deleted.
		if (in != null) {
			try {
				String home = PathFinder.getPortalHomeDir();
				File dir = null;
				BufferedReader rdr = new BufferedReader(
						new InputStreamReader(in));
				String line;
				while (null != (line = rdr.readLine())) {
					if (line.startsWith("") || line.equals(""))
						continue;
					if (line.contains("")) {
						int firstWildcard = line.indexOf("");
						int lastSeparator = line.lastIndexOf("");
						// A line whose first marker index lies before the last separator, such as
						// 2 before 5, is logged and skipped, as is one whose last marker index
						// differs from its first.
						if (firstWildcard < lastSeparator) {
							this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[] { STRINGS[3] + pathsRes + STRINGS[1] + line });
							continue;
						}
						int lastWildcard = line.lastIndexOf("");
						if (lastWildcard != firstWildcard) {
							this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[] { STRINGS[3] + pathsRes + STRINGS[2] + line });
							continue;
						}
						String dirPath = home;
						// With lastSeparator 3 in an 8-character line, dirPath is home plus
						// characters 0 to 3 and filePattern is characters 4 to 7; for -1 or 0 the
						// directory stays home.
						if (lastSeparator > 0) {
							dirPath = dirPath + line.substring(0, lastSeparator + 1);
						}
						String filePattern = line.substring(lastSeparator + 1);
						dir = new File(dirPath);
						List<File> files = FileUtil.findFiles(dir, filePattern);
						for (File f : files) {
							deleteFile(f.getAbsolutePath());
						}
						continue;
					}
					// Plain lines are appended to home; missing paths are skipped, directories go
					// to deleteDirectory and other files to deleteFile.
					File f = new File(home + line);
					if (!f.exists())
						continue;
					if (f.isDirectory()) {
						deleteDirectory(f.getAbsolutePath());
					} else {
						deleteFile(f.getAbsolutePath());
					}
				}
				// The reader is closed only when reading finishes normally, while the stream is
				// closed in finally either way.
				rdr.close();
			} finally {
				in.close();
			}
		}
	}

	private void deleteDirectory(String path) {
		try {
			FileUtil.deleteDir(path);
		} catch (Exception e) {
			// Errors are logged with the path and not rethrown, so one bad entry does not stop the
			// loop.
			this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[] { STRINGS[0] + path });
		}
	}

	private void deleteFile(String path) {
		try {
			File f = new File(path);
			// The result of delete is not checked, so only a thrown exception is logged.
			if (f.exists())
				f.delete();
		} catch (Exception e) {
			this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[] { STRINGS[5] + path });
		}
	}
}
