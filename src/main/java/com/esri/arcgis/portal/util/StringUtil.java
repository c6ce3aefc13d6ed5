/*
 * Trims a string and lowercases it only when letterCase equals LOWER; a null value throws
 * NullPointerException.
 */
package com.esri.arcgis.portal.util;

public class StringUtil {
	public static final int LOWER = 1;

	public static String normalize(String value, int letterCase) {
		String trimmed = value.trim();
		return letterCase == LOWER ? trimmed.toLowerCase() : trimmed;
	}
}
