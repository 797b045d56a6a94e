package com.esri.arcgis.portal;

import java.util.TimerTask;

/** A plugin that the plugin manager runs on its timer. */
public abstract class NodeAgentPeriodicTask extends TimerTask implements NodeAgentPlugin {
}
