/*
 * The command-line entry point. It builds one shared context and loads the observer and plugin
 * managers, then either runs one command and exits or starts the agent and waits. With install or
 * uninstall it runs that step on the observers and then the plugins. Upgrade reaches only the
 * observers. Each command exits with status 0, and an unknown one exits with 1. Without arguments
 * it asks the observers for permission, starts the plugins, and registers a shutdown hook that
 * stops them in the reverse order. Any NodeAgentException before the start completes ends the
 * process with status 1.
 */
package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.util.PathFinder;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Entry point of the node agent: installs, uninstalls, upgrades or runs the plugins and observers. */
public class NodeAgent {
    public static final TimeUnit THREAD_KILL_WAIT_TIME_UNITS = TimeUnit.SECONDS;

    public static void main(String[] args) {
        NodeAgentContext ctx = new NodeAgentContext();
        final ObserverManager observers = new ObserverManager(ctx);
        final PluginManager plugins = new PluginManager(ctx);
        try {
            System.out.println("Node agent: loading the observers and plugins, portal home " + PathFinder.getPortalHomeDir());
            observers.load();
            plugins.load();
            System.out.println("Node agent: observers and plugins loaded");

            if (args.length > 0) {
                String command = args[0];
                // rest holds the arguments after the command word, so install a b gives [a, b]. It
                // is empty when only the command is given.
                String[] rest = Arrays.copyOfRange(args, 1, args.length);
                if ("install".equalsIgnoreCase(command)) {
                    observers.install(rest);
                    plugins.install();
                    System.out.println("Node agent: installed");
                } else if ("uninstall".equalsIgnoreCase(command)) {
                    observers.uninstall(rest);
                    plugins.uninstall();
                    System.out.println("Node agent: uninstalled");
                } else if ("upgrade".equalsIgnoreCase(command)) {
                    // The plugins are loaded but get no call for an upgrade.
                    observers.upgrade();
                    System.out.println("Node agent: upgraded");
                } else {
                    System.err.println("Node agent: unknown command " + command
                            + " (expected install, uninstall or upgrade)");
                    System.exit(1);
                }
                // Reached only after a command succeeds. A NodeAgentException from it jumps to the
                // catch below and exits with 1 instead.
                System.exit(0);
            }

            // A false from beforeStart exits before any plugin starts, so the stop hook is never
            // registered.
            if (!observers.beforeStart()) {
                System.out.println("Node agent: an observer refused the start");
                System.exit(1);
            }
            plugins.start();
            observers.afterStart();
            // The hook runs when the JVM shuts down, for example on Ctrl-C or System.exit. If
            // beforeStop or plugins.stop throws, the trace is printed and the remaining stop steps
            // are skipped.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        observers.beforeStop();
                        plugins.stop();
                        observers.afterStop();
                        System.out.println("Node agent: stopped");
                    } catch (NodeAgentException e) {
                        e.printStackTrace();
                    }
                }
            }, "NodeAgentShutdown"));
            System.out.println("Node agent: started");
        } catch (NodeAgentException e) {
            e.printStackTrace();
            System.exit(1);
        }

        // runs until killed; the shutdown hook stops everything
        try {
            // A thread joining itself never returns on its own, which keeps main alive until the
            // JVM is stopped.
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so it is not lost as main returns.
            Thread.currentThread().interrupt();
        }
    }
}
