/*
 * Single shared instance that hands out one SSLManager and one SiteSecurityManager and reports
 * whether a site exists. A site counts as initialized once configstore.json exists in the config
 * directory, because getConfigStoreConnection returns null only when that file is absent.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;

import java.io.IOException;

public class SiteManager {
	private static final SiteManager instance = new SiteManager();
	private final SSLManager sslManager = new SSLManager();
	private final SiteSecurityManager siteSecurityManager = new SiteSecurityManager();

	public static SiteManager getInstance() {
		return instance;
	}

	public boolean isSiteInitialized() throws IOException {
		return ConfigStoreFactory.getConfigStoreConnection() != null;
	}

	public SSLManager getSSLManager() {
		return sslManager;
	}

	public SiteSecurityManager getSiteSecurityManager() {
		return siteSecurityManager;
	}
}
