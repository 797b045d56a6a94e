package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentObserver;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Manages all the installed Observers */
public class ObserverManager extends Manager {
    private NodeAgentContext context = null;
    private Map<String, NodeAgentObserver> observers = new HashMap<String, NodeAgentObserver>();
    private Logger logger = Logger.getLogger(ObserverManager.class.getName());
    private static final String[] strings = decode(new String[] { "", "", "", "", "", "" },
            new int[] { 57, 17, 2, 67, 60 });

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
     * Creates an instance of the ObserverManager
     * @param ctx See {@link NodeAgentContext}
     */
    public ObserverManager (NodeAgentContext ctx) {
        this.context = ctx;
    }
    
    /**
     * Sets the context on the ObserverManager
     * @param ctx See {@link NodeAgentContext}
     */
    public void setContext(NodeAgentContext ctx) {
        this.context = ctx;
    }
    
    /**
     * Loads all the observers specified in the configuration file
     * @throws NodeAgentException if an error occurs when creating or calling the observers 
     */
    public void load() throws NodeAgentException {
        try {
            Map<String, Map<String, String>> loaded = load(strings[3]);
            if (loaded == null) return;
            Map<String, String> config;
            for (String className : loaded.keySet()) {
                config = loaded.get(className);
                NodeAgentObserver observer = null;
                try {
                    Class<?> c = Class.forName(className);
                    Object obj = c.newInstance();
                    if (!(obj instanceof NodeAgentObserver )) {
                        throw new Exception(strings[2] + className + strings[5]);
                    }
                    observer = (NodeAgentObserver) obj;
                } catch (Exception ex) {
                    if (Boolean.parseBoolean(config.get(strings[4]))){
                        logger.log(Level.WARNING, ex.getLocalizedMessage());
                        continue;
                    }
                    throw ex;
                }
                observer.load(config, context);
                observers.put(observer.getName(), observer);
                logger.finest(strings[1] + observer.getName() + strings[0]);
                System.out.println(strings[1] + observer.getName() + strings[0]);
            }
        } catch (Exception ex) {
            throw new NodeAgentException(ex);
        }
    }
    
    /**
     * @see {@link NodeAgentObserver#install(String[])}
     * @param argv arguments passed on to each observer
     * @throws NodeAgentException  if an error occurs when creating or calling the observers
     */
    public void install(String argv[]) throws NodeAgentException {
        for (NodeAgentObserver observer : observers.values()) {
            observer.install(argv);
        }
    }
    
    /**
     * @see {@link NodeAgentObserver#uninstall(String[])}
     * @param argv arguments passed on to each observer
     * @throws NodeAgentException if an error occurs when creating or calling the observers 
     */
    public void uninstall(String argv[]) throws NodeAgentException {
        for (NodeAgentObserver observer : observers.values()) {
            observer.uninstall(argv);
        }        
    }
    
    /**
     * @see {@link NodeAgentObserver#beforeStart()}
     * @return true if all observers return true in their beforeStart methods, false otherwise
     * @throws NodeAgentException if an error occurs when creating or calling the observers 
     */
    public boolean beforeStart() throws NodeAgentException {
        for (NodeAgentObserver observer : observers.values()) {
            if (!observer.beforeStart()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * @see {@link NodeAgentObserver#afterStart()}
     * @throws NodeAgentException if an error occurs when creating or calling the observers 
     */
    public void afterStart() throws NodeAgentException {
        for (NodeAgentObserver observer : observers.values()) {
            observer.afterStart();
        }
    }
    
    /**
     * @see {@link NodeAgentObserver#beforeStop()}
     * @throws NodeAgentException if an error occurs when creating or calling the observers 
     */
    public void beforeStop() throws NodeAgentException {
        for (NodeAgentObserver observer : observers.values()) {
            observer.beforeStop();
        }
    }
    
    /**
     * @see {@link NodeAgentObserver#afterStop()}
     * @throws NodeAgentException if an error occurs when creating or calling the observers 
     */
    public void afterStop() throws NodeAgentException {
        for (NodeAgentObserver observer : observers.values()) {
            observer.afterStop();
        }
    }
    
    /**
     * @see {@link NodeAgentObserver#upgrade()}
     * @throws NodeAgentException if an error occurs when creating or calling the observers 
     */
    public void upgrade() throws NodeAgentException {
        for (NodeAgentObserver observer : observers.values()) {
            observer.upgrade();
        }        
    }    
}
