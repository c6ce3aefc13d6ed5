/*
 * Drives one plugin through startup: load with the agent's properties and context, then install,
 * then start. A NodeAgentException at any step halts the sequence and propagates; stop only
 * delegates to the plugin.
 */
package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentPlugin;

import java.util.Map;

class PluginService {
	final NodeAgentPlugin plugin;
	final Map<String, String> properties;
	final NodeAgentContext context;

	PluginService(NodeAgentPlugin plugin, Map<String, String> properties, NodeAgentContext context) {
		this.plugin = plugin;
		this.properties = properties;
		this.context = context;
	}

	void start() throws NodeAgentException {
		plugin.load(properties, context);
		plugin.install();
		plugin.start();
	}

	void stop() throws NodeAgentException {
		plugin.stop();
	}
}
