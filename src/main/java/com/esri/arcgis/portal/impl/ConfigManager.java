/*
 * Loads config/nodeagent.properties once, at construction, into a map. It serves settings with
 * defaults for the database directory, database port, index port and log directory. Callers such
 * as ConfigUtil build a new ConfigManager per lookup, so they see file changes on their next call.
 */
package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConfigManager {
	private final Map<String, String> properties = new HashMap<>();

	public ConfigManager() throws IOException {
		EnhancedProperties settings = new EnhancedProperties(PathFinder.getConfigDir() + File.separator + "nodeagent.properties");
		for (String key : settings.stringPropertyNames()) {
			properties.put(key, settings.getString(key));
		}
	}

	public Map<String, String> getProperties() {
		// Returns the live map, so a caller's changes reach later getProperty calls on this
		// instance; NodeAgent hands this same map to the plugin.
		return properties;
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getOrDefault(key, defaultValue);
	}

	public String getDBDir() {
		return getProperty("db.dir", PathFinder.getInstallDir() + File.separator + "db");
	}

	public int getDBPort() {
		// Unset gives 7654; a non-numeric db.port throws NumberFormatException.
		return Integer.parseInt(getProperty("db.port", "7654"));
	}

	public String getIndexPort() {
		return getProperty("index.port", "9200");
	}

	public String getLogDir() {
		return getProperty("log.dir", PathFinder.getInstallDir() + File.separator + "logs");
	}
}
