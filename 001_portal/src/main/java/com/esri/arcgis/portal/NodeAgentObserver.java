/*
 * Life cycle callbacks for observers. In NodeAgent.main the observer manager is loaded first. For
 * a command it then gets install, uninstall or upgrade. Without a command it gets beforeStart and
 * afterStart, and later, from the shutdown hook, beforeStop and afterStop.
 */
package com.esri.arcgis.portal;

import java.util.Map;

/** Told about the node agent's life cycle events. */
public interface NodeAgentObserver {
    String getName();

    /** Called once with the observer's configured parameters. */
    void load(Map<String, String> props, NodeAgentContext ctx) throws NodeAgentException;

    /**
     * NodeAgent.main gives the observer manager the command-line arguments that follow the command
     * word.
     */
    void install(String[] argv) throws NodeAgentException;

    void uninstall(String[] argv) throws NodeAgentException;

    /** @return false to keep the agent from starting */
    boolean beforeStart() throws NodeAgentException;

    void afterStart() throws NodeAgentException;

    void beforeStop() throws NodeAgentException;

    void afterStop() throws NodeAgentException;

    void upgrade() throws NodeAgentException;
}
