/*
 * Holds one logger named NodeAgent, made when the context is built. NodeAgent.main builds one
 * context and hands it to both the observer and plugin managers.
 */
package com.esri.arcgis.portal;

import com.esri.arcgis.discovery.logging.Logger;

/** Shared state handed to every plugin and observer. */
public class NodeAgentContext {
    private final Logger logger = new Logger("NodeAgent");

    public NodeAgentContext() {
    }

    /** The node agent's logger. */
    public Logger getLogger() {
        return logger;
    }
}
