/* Stand-in for the outside library's logger: writes through java.util.logging. */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.CommonLogCode;

public class Logger {
	private final java.util.logging.Logger logger;

	public Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	// the texts are logged as one line, joined by spaces
	public void log(Level level, CommonLogCode code, String[] texts) {
		logger.log(level.julLevel(), String.join(" ", texts));
	}

	// the throwable with its stack trace, at FINE
	public void debug(Throwable t) {
		logger.log(java.util.logging.Level.FINE, String.valueOf(t), t);
	}
}
