/*
 * Holds a token shared key; only classes in this package can create one.
 */
package com.esri.arcgis.portal.admin.core.security;

public class TokenConfig {
	private final String sharedKey;

	TokenConfig(String sharedKey) {
		this.sharedKey = sharedKey;
	}

	public String getSharedKey() {
		return sharedKey;
	}
}
