/*
 * Gives plugins access to the node agent's shared logger, which NodeAgent supplies as itself.
 */
package com.esri.arcgis.portal;

import com.esri.arcgis.discovery.logging.Logger;

public interface NodeAgentContext {
	Logger getLogger();
}
