/*
 * Runs UninstallPlugin.uninstall in homes with and without the upgrade file. Files under webapps
 * and the DB home must be removed. The config dir and a directory outside the runtime, which a
 * symbolic link inside the runtime points to, must survive.
 */
package com.esri.arcgis.portal.plugins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.TestHome;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

public class UninstallPluginTest {

	/** With the upgrade file and without it, uninstall removes the runtime files, and goes through no symbolic link. */
	@Test
	public void uninstallRemovesRuntimeFiles() throws Exception {
		for (boolean upgrade : new boolean[] { true, false }) {
			File home = TestHome.create("uninstall-" + upgrade);
			File war = new File(PathFinder.getWebAppsDir(), "gw.war");
			File conf = new File(PathFinder.getDBHomeDir(), "share/pg.conf");
			File config = new File(PathFinder.getConfigDir(), "portal.properties");
			File outside = new File(home, "elsewhere/keep.txt");
			for (File f : new File[] { war, conf, config, outside }) {
				TestHome.write(f.getPath(), "x");
			}
			// The link inside runtime points at a directory outside it; if uninstall followed
			// links, keep.txt would be deleted and the last assertion would fail.
			Files.createSymbolicLink(new File(PathFinder.getRuntimeDir(), "link").toPath(), outside.getParentFile().toPath());
			if (upgrade) {
				TestHome.write(PathFinder.getUpgradeFile().getPath(), "");
			}

			UninstallPlugin plugin = new UninstallPlugin();
			plugin.load(new HashMap<String, String>(), new NodeAgentContext());
			plugin.uninstall();

			assertFalse(war.exists());
			assertFalse(conf.exists());
			// config lies outside runtime, so it must survive whether or not the upgrade file
			// exists.
			assertTrue(config.exists());
			assertTrue(outside.exists());
		}
	}
}
