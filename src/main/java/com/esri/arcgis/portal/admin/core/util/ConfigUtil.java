/*
 * Helpers for properties files and the WAL archive directory. The archive location and size cap
 * come from nodeagent.properties, read through a fresh ConfigManager on each call, so changed
 * settings apply at once.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;

public class ConfigUtil {
	public static void setProperty(String path, String key, String value, String comment) throws IOException {
		// The file must already exist, since EnhancedProperties loads it first. Properties.store
		// rewrites the whole file with a timestamp header, so earlier comments are lost.
		EnhancedProperties properties = new EnhancedProperties(path);
		properties.setProperty(key, value);
		properties.save(comment);
	}

	public static String getWalArchiveDir() throws IOException {
		return new ConfigManager().getProperty("wal.archive.dir", PathFinder.getInstallDir() + File.separator + "walarchive");
	}

	public static String getMaxWalSizeProperty() throws IOException {
		return new ConfigManager().getProperty("wal.archive.max.size.mb", "1024");
	}

	public static long getMaxWalSize() throws IOException {
		// Converts megabytes to bytes: the default 1024 gives 1073741824, and 1 gives 1048576. A
		// non-numeric setting throws NumberFormatException.
		return Long.parseLong(getMaxWalSizeProperty()) * 1024 * 1024;
	}

	public static long getFolderSize(String path) {
		long size = 0;
		for (File file : listFiles(path)) {
			// Recurses into subdirectories; a missing or unreadable path counts as 0, because
			// listFiles then yields an empty array.
			size += file.isDirectory() ? getFolderSize(file.getPath()) : file.length();
		}
		return size;
	}

	public static void cleanDir(String path) {
		for (File file : listFiles(path)) {
			// Deletes only regular files at the top level; subdirectories and their contents stay,
			// and failed deletes pass silently.
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	private static File[] listFiles(String path) {
		File[] files = new File(path).listFiles();
		return files == null ? new File[0] : files;
	}
}
