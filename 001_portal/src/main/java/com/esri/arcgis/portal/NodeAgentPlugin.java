/*
 * A unit of work with its own life cycle. It is loaded with its parameters, then installed,
 * started, stopped or uninstalled as NodeAgent.main drives the plugin manager, always after the
 * matching observer step.
 */
package com.esri.arcgis.portal;

import java.util.Map;

/** A unit of work run by the node agent. */
public interface NodeAgentPlugin {
    String getName();

    /** Called once with the plugin's configured parameters. */
    void load(Map<String, String> props, NodeAgentContext ctx) throws NodeAgentException;

    /** True when the plugin is a {@link NodeAgentPeriodicTask} to schedule. */
    boolean isPeriodicTask();

    /** Interval of a periodic task, in minutes. */
    long getPeriodicInterval();

    void install() throws NodeAgentException;

    void start() throws NodeAgentException;

    void stop() throws NodeAgentException;

    void uninstall() throws NodeAgentException;
}
