/*
 * Reads one key from admin.properties in the config directory. The file is reloaded on every call,
 * and a missing file raises IOException.
 */
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;

public class AdminProperties {
	public static String get(String key) throws IOException {
		return new EnhancedProperties(PathFinder.getConfigDir() + File.separator + "admin.properties").getString(key);
	}
}
