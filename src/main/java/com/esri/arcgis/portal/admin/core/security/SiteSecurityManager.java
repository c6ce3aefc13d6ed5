/*
 * Reads shared_key from the first row of token_config. It returns null instead of a TokenConfig
 * when the table has no rows or the key is null.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;

public class SiteSecurityManager {
	public TokenConfig getTokenConfiguration() throws Exception {
		String sharedKey = ConfigStoreFactory.getConfigStore(false).query("select shared_key from token_config");
		return sharedKey == null ? null : new TokenConfig(sharedKey);
	}
}
