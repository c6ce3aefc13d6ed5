/*
 * Logs the node agent's stopping and stopped messages at INFO level through the logger NodeAgent
 * shares with it.
 */
package com.esri.arcgis.portal.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.NodeAgentLogCode;

class LifecycleListener {
	final Logger logger;

	LifecycleListener(Logger logger) {
		this.logger = logger;
	}

	void beforeStop() {
		logger.log(Level.INFO, NodeAgentLogCode.STOPPING_NODE_AGENT);
	}

	void afterStop() {
		logger.log(Level.INFO, NodeAgentLogCode.NODE_AGENT_STOPPED);
	}
}
