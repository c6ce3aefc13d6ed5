/*
 * Applies fixed SQL updates to the config store's registered_apps and accounts tables through a
 * ConfigStore built from the given connection.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.util.IPUtil;

public class SharingAPIClient {
	private final ConfigStore store;

	public SharingAPIClient(ConfigStoreConnection connection) {
		this.store = new ConfigStore(connection);
	}

	/**
	 * A null hostname becomes this machine's canonical host name. The update has no where clause,
	 * so every registered app row gets the same hostname and https flag.
	 */
	public void updateDBRegisteredApps(String hostname, boolean https) throws Exception {
		store.update("update registered_apps set hostname = ?, https = ?", hostname == null ? IPUtil.getFQLocalHost() : hostname, https);
	}

	public void disablePasswordResetOnBuiltInAccounts() throws Exception {
		store.update("update accounts set password_reset_enabled = ? where built_in = ?", false, true);
	}
}
