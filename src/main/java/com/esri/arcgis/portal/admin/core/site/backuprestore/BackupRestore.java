/*
 * Single shared instance that reports backup or restore state. It parses config/backuprestore.json
 * when that file exists and returns null otherwise, and malformed JSON makes the JSONObject
 * constructor throw.
 */
package com.esri.arcgis.portal.admin.core.site.backuprestore;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class BackupRestore {
	private static final BackupRestore instance = new BackupRestore();

	public static BackupRestore getInstance() {
		return instance;
	}

	public BackupRestoreInfo getBackupRestoreInfo() throws IOException {
		File file = new File(PathFinder.getConfigDir(), "backuprestore.json");
		return file.exists() ? new BackupRestoreInfo(Files.readString(file.toPath())) : null;
	}
}
