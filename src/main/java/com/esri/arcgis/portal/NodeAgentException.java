/*
 * Checked exception that plugin lifecycle methods throw, always wrapping an underlying cause.
 */
package com.esri.arcgis.portal;

public class NodeAgentException extends Exception {
	public NodeAgentException(Throwable cause) {
		super(cause);
	}
}
