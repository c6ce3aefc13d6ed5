/*
 * Lifecycle contract for a node agent plugin: PluginService calls load with the agent's properties
 * and context, then install and start, and calls stop later; pause and resume take a plugin name.
 */
package com.esri.arcgis.portal;

import java.util.Map;

public interface NodeAgentPlugin {
	String getName();

	void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException;

	void install() throws NodeAgentException;

	void start() throws NodeAgentException;

	void stop() throws NodeAgentException;

	void uninstall() throws NodeAgentException;

	boolean isPeriodicTask();

	long getPeriodicInterval();

	void pausePlugin(String pluginName) throws NodeAgentException;

	void resumePlugin(String pluginName) throws NodeAgentException;
}
