/*
 * Immutable holder for the web server certificate alias, which ConfigStore.getSSLConfig reads from
 * the ssl_config table.
 */
package com.esri.arcgis.portal.admin.core.security;

public class SSLConfig {
	private final String webServerCertificateAlias;

	public SSLConfig(String webServerCertificateAlias) {
		this.webServerCertificateAlias = webServerCertificateAlias;
	}

	public String getWebServerCertificateAlias() {
		return webServerCertificateAlias;
	}
}
