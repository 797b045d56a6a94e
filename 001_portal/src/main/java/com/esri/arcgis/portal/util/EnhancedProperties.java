/*
 * Binds a commons-configuration properties object to one path and loads it only when the file
 * exists. setFile comes first because the no-argument load and a later save both use that file.
 */
package com.esri.arcgis.portal.util;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * A properties file that may not exist yet: it is then empty and save() creates it.
 */
public class EnhancedProperties extends PropertiesConfiguration {

	public EnhancedProperties(String path) throws ConfigurationException {
		super();
		File file = new File(path);
		setFile(file);
		if (file.exists()) {
			load();
		}
	}
}
