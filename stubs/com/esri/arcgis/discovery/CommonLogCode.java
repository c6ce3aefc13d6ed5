// Stand-in for the shared logging library's common log codes: only the code the agent uses.
package com.esri.arcgis.discovery;

public enum CommonLogCode {
	NO_CODE;

	@Override
	public String toString() {
		return "%s";
	}
}
