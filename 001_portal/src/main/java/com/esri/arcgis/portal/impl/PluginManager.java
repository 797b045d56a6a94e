package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentPeriodicTask;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.plugins.UninstallPlugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Manages all the installed Plugins */
public class PluginManager extends Manager {
    private NodeAgentContext context = null;
    // Map of plugin names and plugins
    private Map<String, NodeAgentPlugin> plugins = new HashMap<String, NodeAgentPlugin>();
    // All the periodic tasks are scheduled with this timer
    private Timer timer = null;
    // Map of plugin names and the timer tasks that run the periodic plugins
    private Map<String, TimerTask> tasks = new HashMap<String, TimerTask>();
    private Logger logger = Logger.getLogger(PluginManager.class.getName());
    private static final String[] strings = decode(new String[] { "", "", "", "", "", "", "", "", "", "", "" },
            new int[] { 37, 126, 23, 92, 122 });

    /** Reverses the XOR masking applied to the string constants of this class. */
    private static String[] decode(String[] masked, int[] key) {
        String[] result = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            char[] chars = masked[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            result[i] = new String(chars).intern();
        }
        return result;
    }

    /**
     * Creates an instance of the PluginManager
     * @param ctx See {@link NodeAgentContext}
     */
    public PluginManager(NodeAgentContext ctx) {
        this.context = ctx;
    }

    /**
     * Sets the context on the PluginManager
     * @param ctx See {@link NodeAgentContext}
     */
    public void setContext(NodeAgentContext ctx) {
        this.context = ctx;
    }
    
    /**
     * Loads all the plugins specified in the configuration file
     * @throws NodeAgentException if an error occurs when creating or calling the plugins
     */
    public void load() throws NodeAgentException {
        try {
            Map<String, Map<String, String>> loaded = load(strings[2]);
            if (loaded == null) return;
            Map<String, String> config;
            for (String className : loaded.keySet()) {
                config = loaded.get(className);
                NodeAgentPlugin plugin = null;
                try {
                    Class<?> c = Class.forName(className);
                    Object obj = c.newInstance();
                    if (!(obj instanceof NodeAgentPlugin)) {
                        throw new Exception(strings[5] + className + strings[1]);
                    }
                    plugin = (NodeAgentPlugin) obj;
                } catch (Exception ex) {
                    if (Boolean.parseBoolean(config.get(strings[4]))){
                        logger.log(Level.WARNING, ex.getLocalizedMessage());
                        continue;
                    }
                    throw ex;
                }
                plugin.load(config, context);
                plugins.put(plugin.getName(), plugin);
                logger.finest(strings[3] + plugin.getName() + strings[0]);
                System.out.println(strings[3] + plugin.getName() + strings[0]);
            }
        } catch (Exception ex) {
            throw new NodeAgentException(ex);
        }
    }
    
    /**
     * Initializes the Timer object.
     * @see {@link NodeAgentPlugin#start()}
     * @throws NodeAgentException if an error occurs when creating or calling the plugins
     */
    public void start() throws NodeAgentException {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(strings[6], true);
        for (String pluginName : plugins.keySet()) {
            start(pluginName);
        }
    }
    
    /**
     * Starts the plugin with the name specified.
     * If it is periodic task, then schedules it on the timer at its interval in minutes.
     * @param pluginName Plugin name to start
     * @throws NodeAgentException if an error occurs when creating or calling the plugins
     */
    public void start(String pluginName) throws NodeAgentException {
        NodeAgentPlugin plugin = plugins.get(pluginName);
        plugin.start();
        if (plugin.isPeriodicTask()) {
            if (plugin instanceof NodeAgentPeriodicTask) {
                final NodeAgentPeriodicTask task = (NodeAgentPeriodicTask)plugin;
                // a timer task is scheduled only once, so each start schedules a new one that runs the plugin
                TimerTask run = new TimerTask() {
                    @Override
                    public void run() {
                        task.run();
                    }
                };
                TimerTask previous = tasks.put(pluginName, run);
                if (previous != null) previous.cancel();
                timer.scheduleAtFixedRate(run,
                        new Date(), plugin.getPeriodicInterval() * 60L * 1000L);                
            } else {
                throw new RuntimeException(strings[7] + plugin.getName()
                        + strings[8]);
            }
        }
    }
    
    /**
     * Stops all the plugins and cancels the timer.
     * @see {@link NodeAgentPlugin#stop()}
     * @throws NodeAgentException if an error occurs when creating or calling the plugins
     */
    public void stop() throws NodeAgentException {
        for (String pluginName : plugins.keySet()) {
            stop(pluginName);
        }
        if (timer != null) {
            timer.cancel();
        }
    }
    
    /**
     * Stops the plugin with the name specified.
     * If it is periodic task, then cancels the scheduled task.
     * @param pluginName Plugin name to stop
     * @throws NodeAgentException if an error occurs when creating or calling the plugins
     */
    public void stop(String pluginName) throws NodeAgentException {
        NodeAgentPlugin plugin = plugins.get(pluginName);
        plugin.stop();
        if (plugin.isPeriodicTask()) {
            if (plugin instanceof NodeAgentPeriodicTask) {
                ((NodeAgentPeriodicTask)plugin).cancel();
                TimerTask run = tasks.remove(pluginName);
                if (run != null) run.cancel();
            }
        }        
    }
    
    /**
     * @see {@link NodeAgentPlugin#install()}
     * @throws NodeAgentException if an error occurs when creating or calling the plugins
     */
    public void install() throws NodeAgentException {
        for (NodeAgentPlugin plugin : plugins.values()) {
            plugin.install();
        }
    }
    
    /**
     * @see {@link NodeAgentPlugin#uninstall()}
     * If the {@link UninstallPlugin} instance is found, that plugin would be uninstalled last.
     * @throws NodeAgentException if an error occurs when creating or calling the plugins
     */
    public void uninstall() throws NodeAgentException {
        NodeAgentPlugin uninstallPlugin = null;
        for (NodeAgentPlugin plugin : plugins.values()) {
            if (plugin instanceof UninstallPlugin) {
                uninstallPlugin = plugin;
                logger.log(Level.INFO, strings[10]);
            } else {
                logger.log(Level.INFO, strings[9] + plugin.getName());
                plugin.uninstall();
            }
        }    
        if (uninstallPlugin != null) {
            uninstallPlugin.uninstall();
        }
    }
}
