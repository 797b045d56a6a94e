/* Stand-in for the outside library's log levels: each maps to a java.util.logging level. */
package com.esri.arcgis.discovery.logging;

public enum Level {
	INFO(java.util.logging.Level.INFO),
	DEBUG(java.util.logging.Level.FINE),
	FINE(java.util.logging.Level.FINER),
	WARNING(java.util.logging.Level.WARNING),
	SEVERE(java.util.logging.Level.SEVERE);

	private final java.util.logging.Level julLevel;

	Level(java.util.logging.Level julLevel) {
		this.julLevel = julLevel;
	}

	java.util.logging.Level julLevel() {
		return julLevel;
	}
}
