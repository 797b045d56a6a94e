package com.esri.arcgis.portal.impl;

import static org.junit.Assert.fail;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.TestHome;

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
}
