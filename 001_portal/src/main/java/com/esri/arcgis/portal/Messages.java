/*
 * Fixed log texts for the node agent's checks on the process monitor, the web server and the
 * database. Each constant holds its text, and message() returns it unchanged. Callers refer to the
 * constant names, so renaming a constant breaks every caller that uses it.
 */
package com.esri.arcgis.portal;

/** Log messages of the node agent plugins. */
public enum Messages {
    PROCESS_MON_FAILED_TO_START("The process monitor failed to start."),
    STOPPING_PROCESS_MON("Stopping the process monitor."),
    STOPPING_WEB_SERVER("Stopping the web server."),
    STOPPING_DATABASE("Stopping the database server."),
    PROCESS_MON_FAILED_TO_STOP("The process monitor failed to stop."),
    DB_SERVER_FOUND_STOPPED("The database server was found stopped. Starting it."),
    SKIPPING_DB_CHECK("No config store connection: skipping the database check."),
    WEB_SEVER_FOUND_STOPPED("The web server was found stopped. Starting it."),
    NODE_AGENT_OUT_OF_MEM("The node agent ran out of memory.");

    private final String text;

    Messages(String text) {
        this.text = text;
    }

    public String message() {
        return text;
    }
}
