/*
 * Checks certificate and TLS settings against the web server's keystore and the JVM's SSL support,
 * and writes accepted settings to the ssl_config table. The keystore location and password come
 * from the SSL-enabled connectors in server.xml, read through TomcatUtil. initialize must set the
 * ConfigStore before updateWebServerCertificateConfigLocal is called.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class SSLManager {
	private ConfigStore configStore;

	public void initialize(ConfigStore configStore) {
		this.configStore = configStore;
	}

	public void validateWebServerCertificateAlias(String alias) throws Exception {
		Map<String, String> config = TomcatUtil.getSSLConfig();
		// A relative keystore file such as conf/keystore resolves under the web server home; an
		// absolute path stays unchanged, because Path.resolve keeps absolute paths.
		Path keystore = Path.of(PathFinder.getWebServerHomeDir()).resolve(config.get("certificateKeystoreFile"));
		// Without a password attribute, a built-in default password is used.
		char[] password = config.getOrDefault("certificateKeystorePassword", "changeit").toCharArray();
		// KeyStore.getInstance(File, char[]) detects the keystore type from the file itself. A
		// missing alias is reported as a KeyStoreException carrying that alias.
		if (!KeyStore.getInstance(keystore.toFile(), password).containsAlias(alias)) {
			throw new KeyStoreException(alias);
		}
	}

	public void validateCipherSuitesAndProtocols(String ciphers, String protocols) throws Exception {
		SSLParameters supported = SSLContext.getDefault().getSupportedSSLParameters();
		validate(ciphers, supported.getCipherSuites());
		validate(protocols, supported.getProtocols());
	}

	private static void validate(String values, String[] supported) throws SSLException {
		// Splits on any run of commas, spaces and plus signs, so "TLSv1.2, TLSv1.3" yields two
		// names. A null or empty list passes with nothing checked, and the first unsupported name
		// throws an SSLException naming it.
		for (String value : StringUtils.split(StringUtils.defaultString(values), ", +")) {
			if (!ArrayUtils.contains(supported, value)) {
				throw new SSLException(value);
			}
		}
	}

	public void updateWebServerCertificateConfigLocal(Map<String, String> config) throws Exception {
		configStore.update("update ssl_config set web_server_certificate_alias = ?, ciphers = ?, protocols = ?", config.get("certificateKeyAlias"), config.get("ciphers"), config.get("protocols"));
	}
}
