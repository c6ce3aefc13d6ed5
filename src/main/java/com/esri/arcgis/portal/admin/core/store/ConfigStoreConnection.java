/*
 * Config store connection settings parsed from JSON, read by ConfigStore as host, port, database,
 * user and password.
 */
package com.esri.arcgis.portal.admin.core.store;

import org.json.JSONObject;

public class ConfigStoreConnection extends JSONObject {
	public ConfigStoreConnection(String json) {
		super(json);
	}
}
