/*
 * Loads config/portal.properties once per instance and answers node settings from it. Unset keys
 * fall back to directories under the portal home and fixed ports. Values are trimmed, and blank
 * ones count as unset. SiteManager makes a new instance on each use, so the file is read again
 * every time.
 */
package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Settings of this node, from config/portal.properties, with defaults under the portal home. */
public class ConfigManager {
    private static final String CONFIG_FILE = "portal.properties";
    private static final String DB_DATA_DIR = "db.data.dir";
    private static final String DB_PORT = "db.port";
    private static final String LOG_DIR = "log.dir";
    private static final String CONTENT_DIR = "content.dir";
    private static final String WEB_ADAPTOR_URL = "webadaptor.url";
    private static final String WEB_ADAPTOR_HTTP_PORT = "webadaptor.http.port";
    private static final String WEB_ADAPTOR_HTTPS_PORT = "webadaptor.https.port";

    private final Properties props = new Properties();

    /** Reads the properties file when it is there. */
    public ConfigManager() {
        File file = new File(PathFinder.getConfigDir(), CONFIG_FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                // A file that is present but unreadable stops construction with an unchecked
                // error. A missing file just means all defaults.
                throw new RuntimeException("cannot read " + file + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Joins names under the portal home with the platform separator, so home("data", "db") gives
     * the home path followed by data and db.
     */
    private String home(String... names) {
        File f = new File(PathFinder.getPortalHomeDir());
        for (String name : names) {
            f = new File(f, name);
        }
        return f.getPath();
    }

    private String get(String key, String def) {
        String value = props.getProperty(key);
        // For example, a value of "  7654 " yields "7654", and a value of only spaces yields def.
        return (value == null || value.trim().isEmpty()) ? def : value.trim();
    }

    private int getInt(String key, int def) {
        String value = get(key, null);
        // A non-numeric value such as 76x4 throws NumberFormatException rather than falling back
        // to the default.
        return value == null ? def : Integer.parseInt(value);
    }

    public String getDBDir() {
        return get(DB_DATA_DIR, home("data", "db"));
    }

    public int getDBPort() {
        return getInt(DB_PORT, 7654);
    }

    public String getLogDir() {
        return get(LOG_DIR, home("logs"));
    }

    public String getContentDir() {
        return get(CONTENT_DIR, home("content"));
    }

    /** The web adaptor URL, null when not set. */
    public String getWebAdaptorUrl() {
        // Unlike the directory settings, this has no default and returns null when unset or blank.
        return get(WEB_ADAPTOR_URL, null);
    }

    public int getWebAdaptorHttpPort() {
        return getInt(WEB_ADAPTOR_HTTP_PORT, 80);
    }

    public int getWebAdaptorHttpsPort() {
        return getInt(WEB_ADAPTOR_HTTPS_PORT, 443);
    }
}
