/*
 * A single shared instance that owns site.json in the content directory. It hands out the system
 * and security managers, which read the site through it. readSite and writeSite both lock this
 * instance. A caller that holds the same lock around a read and a write, as
 * SystemManager.editWebAdaptor does, therefore makes its change with no other read or write in
 * between. The content directory comes from a new ConfigManager on each call, so a changed
 * portal.properties takes effect on the next access.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.impl.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The site, kept in one JSON file, site.json in the content directory.
 * Nothing is cached: the file is read on each call.
 */
public class SiteManager {

	private static final String SITE_FILE = "site.json";
	/**
	 * Built when the class loads. Its fields pass this to both managers, whose constructors only
	 * store it.
	 */
	private static final SiteManager INSTANCE = new SiteManager();

	private final SystemManager systemManager = new SystemManager(this);
	private final SiteSecurityManager securityManager = new SiteSecurityManager(this);

	private SiteManager() {
	}

	public static SiteManager getInstance() {
		return INSTANCE;
	}

	private File getSiteFile() {
		return new File(new ConfigManager().getContentDir(), SITE_FILE);
	}

	/** True when the site file exists. */
	public boolean isSiteInitialized() {
		return getSiteFile().isFile();
	}

	public void assertSiteConfigured() {
		if (!isSiteInitialized()) {
			throw new PortalException("The site is not configured: " + getSiteFile().getPath() + " is missing");
		}
	}

	public SystemManager getSystemManager() {
		return systemManager;
	}

	public SiteSecurityManager getSiteSecurityManager() {
		return securityManager;
	}

	/** The site file's content; an empty object when there is no site. */
	public synchronized JSONObject readSite() {
		File file = getSiteFile();
		// No file gives an empty object, so callers see every section as absent rather than
		// getting an error. Code that must fail in that case calls assertSiteConfigured first.
		if (!file.isFile()) {
			return new JSONObject();
		}
		try {
			// A JSON syntax error in the file escapes as the JSON library's own runtime exception,
			// not as a PortalException.
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new PortalException("Cannot read the site file " + file.getPath(), e);
		}
	}

	/** Replaces the site file's content. */
	public synchronized void writeSite(JSONObject site) {
		File file = getSiteFile();
		try {
			// Parent directories are made first so the first write works in a new content
			// directory. Files.write then truncates and replaces the whole file.
			file.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(file.toPath(), site.toString(2).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new PortalException("Cannot write the site file " + file.getPath(), e);
		}
	}
}
