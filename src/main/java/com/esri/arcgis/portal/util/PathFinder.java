/*
 * Derives install-relative paths from the nodeagent.home system property, or from the working
 * directory when it is unset. Each call reads the property afresh, so the tests' setting of
 * nodeagent.home redirects the paths; e.g. home /tmp/agent gives config dir /tmp/agent/config.
 */
package com.esri.arcgis.portal.util;

import java.io.File;

public class PathFinder {
	public static String getInstallDir() {
		return System.getProperty("nodeagent.home", System.getProperty("user.dir"));
	}

	public static String getConfigDir() {
		return getInstallDir() + File.separator + "config";
	}

	public static String getPidDir() {
		return getInstallDir() + File.separator + "pids";
	}

	public static File getProcessTerminationFile() {
		return new File(getConfigDir(), "terminate");
	}

	public static String getWebServerHomeDir() {
		return getInstallDir() + File.separator + "webserver";
	}

	public static String getDBHomeDir() {
		return getInstallDir() + File.separator + "database";
	}

	public static String getGwConfigPropertiesFilePath() {
		return getConfigDir() + File.separator + "gateway.properties";
	}
}
