/*
 * JSON object parsed from the backup and restore state file.
 */
package com.esri.arcgis.portal.admin.core.site.backuprestore;

import org.json.JSONObject;

public class BackupRestoreInfo extends JSONObject {
	BackupRestoreInfo(String json) {
		super(json);
	}
}
