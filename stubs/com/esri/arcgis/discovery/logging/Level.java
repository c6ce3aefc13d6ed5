// Stand-in for the shared logging library's levels.
package com.esri.arcgis.discovery.logging;

public enum Level {
	SEVERE, WARNING, INFO, FINE, DEBUG, VERBOSE
}
