package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.XMLUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Base manager for loading plugins and observers. */
public abstract class Manager {
    public static final String NODE_AGENT_CUSTOM_PLUGIN = "";
    private static final String[] strings = decode(new String[] { "", "", "", "", "", "" },
            new int[] { 76, 34, 51, 20, 53 });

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
     * Loads all the plugins for the provided module name.
     * @param moduleName The module for which the plugins are to be loaded. Can be either Plugin or Observer
     * @return Map with plugin names as keys and key-value pairs as values for each plugin name
     * @throws Exception if the configuration resource is missing or cannot be read
     */
    public Map<String, Map<String, String>> load(String moduleName) throws Exception {
        InputStream inStream = null;
        Map<String, Map<String, String>> plugins = new HashMap<String, Map<String, String>>();
        try {
            inStream = FileUtil.getFileResourceAsStream(getClass(), strings[4]);
            if (inStream == null) {
                throw new Exception(strings[5]);
            }
            readEntries(inStream, moduleName, plugins, false);
            return plugins;
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception exc) {
            }
        }
    }
    
    /**
     * Populates the plugin and its properties from the xml content in the InputStream.
     * @param inStream InputStream containing plugin information in XML
     * @param moduleName The module for which the plugins are to be loaded. Can be either Plugin or Observer
     * @param plugins plugin names and key-value pairs
     * @param customPlugin whether the plugins are custom ones, stored in each plugin's parameters under {@link #NODE_AGENT_CUSTOM_PLUGIN}
     * @throws Exception if the XML cannot be parsed or queried
     */
    private void readEntries(InputStream inStream, String moduleName, Map<String, Map<String, String>> plugins, boolean customPlugin) throws Exception {
        final Document doc = XMLUtil.openXMLDocument(inStream);
        Object obj = XMLUtil.runXPathQuery(strings[3] + moduleName, doc.getDocumentElement(),
                XPathConstants.NODESET);
        if ((obj == null) || (!(obj instanceof NodeList))) return;
        NodeList xmlPlugins = (NodeList) obj;
        NodeList xmlParams;
        for (int i = 0; i < xmlPlugins.getLength(); i++) {
            if (xmlPlugins.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            Element plugin = (Element) xmlPlugins.item(i);
            String javaClass = plugin.getAttribute(strings[0]);
            Map<String, String> pluginParams = new HashMap<String, String>();
            pluginParams.put(Manager.NODE_AGENT_CUSTOM_PLUGIN, String.valueOf(customPlugin));
            xmlParams = plugin.getElementsByTagName(strings[2]);
            for (int j = 0; j < xmlParams.getLength(); j++) {
                Element param = (Element) xmlParams.item(j);
                pluginParams.put(param.getAttribute(strings[1]), param.getTextContent());
            }
            plugins.put(javaClass, pluginParams);
        }
    }
}
