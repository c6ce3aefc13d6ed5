/*
 * Builds config store objects from config/configstore.json in the config directory.
 * getConfigStoreConnection returns null when the file is absent; otherwise it reads the file as
 * UTF-8 and parses it. getConfigStore wraps that result in a new ConfigStore on every call.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigStoreFactory {
	public static ConfigStoreConnection getConfigStoreConnection() throws IOException {
		File file = new File(PathFinder.getConfigDir(), "configstore.json");
		return file.exists() ? readConnectionFromDisk(file.getPath()) : null;
	}

	public static ConfigStore getConfigStore(boolean create) throws IOException {
		return new ConfigStore(getConfigStoreConnection());
	}

	public static ConfigStoreConnection readConnectionFromDisk(String path) throws IOException {
		return new ConfigStoreConnection(Files.readString(Path.of(path)));
	}
}
