/*
 * Process-wide high-availability flag, which NodeAgent sets from nodeagent.properties when it is
 * constructed.
 */
package com.esri.arcgis.portal.plugins;

public class HAPlugin {
	public static boolean underHA = false;
}
