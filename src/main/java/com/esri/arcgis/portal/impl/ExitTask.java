package com.esri.arcgis.portal.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.portal.NodeAgentLogCode;

class ExitTask implements Runnable {
	final NodeAgent agent;

	ExitTask(NodeAgent agent) {
		this.agent = agent;
	}
	
	@Override
	public void run() {
		try {
			agent.logger.log(Level.FINE, NodeAgentLogCode.TERMINATING_NODE_AGENT_PROCESS);
			// Waits two seconds before ending the JVM, and ends it even if that wait is interrupted.
			Thread.sleep(2000);
		}catch (Exception e) {	
		}
		System.exit(0);
	}
}
