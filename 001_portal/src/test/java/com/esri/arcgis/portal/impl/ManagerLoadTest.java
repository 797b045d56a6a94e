/*
 * Tests PluginManager and ObserverManager outside their normal startup. load in a fresh home must
 * fail with NodeAgentException. The second test puts a periodic plugin straight into the manager's
 * private plugins map through reflection, then checks that each start triggers exactly one more
 * run, with or without a stop in between.
 */
package com.esri.arcgis.portal.impl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentPeriodicTask;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.TestHome;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ManagerLoadTest {

	/** The configuration's resource name is a hidden string: no configuration is found, so loading fails. */
	@Test
	public void loadWithoutConfigurationIsNodeAgentException() throws Exception {
		TestHome.create("managers");
		NodeAgentContext context = new NodeAgentContext();
		try {
			new PluginManager(context).load();
			fail("plugins loaded without a configuration");
		} catch (NodeAgentException expected) {
		}
		try {
			new ObserverManager(context).load();
			fail("observers loaded without a configuration");
		} catch (NodeAgentException expected) {
		}
	}

	/** A periodic plugin runs at each start of the plugins: after a start and after a stop too. */
	@Test
	@SuppressWarnings("unchecked")
	public void startAgainRunsPeriodicPlugin() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		PluginManager manager = new PluginManager(new NodeAgentContext());
		// Reflection bypasses load, which fails here without a configuration, so the manager holds
		// only this plugin.
		Field plugins = PluginManager.class.getDeclaredField("plugins");
		plugins.setAccessible(true);
		((Map<String, NodeAgentPlugin>) plugins.get(manager)).put("periodic", new NodeAgentPeriodicTask() {
			public void run() { runs.incrementAndGet(); }
			public String getName() { return "periodic"; }
			public void load(Map<String, String> props, NodeAgentContext ctx) { }
			public boolean isPeriodicTask() { return true; }
			public long getPeriodicInterval() { return 60; }
			public void install() { }
			public void start() { }
			public void stop() { }
			public void uninstall() { }
		});
		manager.start();
		// Each wait expects an exact count, so a start that ran the plugin twice, or not at all,
		// fails the test.
		assertTrue(TestHome.waitFor(20, () -> runs.get() == 1));
		manager.start();
		assertTrue(TestHome.waitFor(20, () -> runs.get() == 2));
		manager.stop();
		manager.start();
		assertTrue(TestHome.waitFor(20, () -> runs.get() == 3));
		manager.stop();
	}
}
