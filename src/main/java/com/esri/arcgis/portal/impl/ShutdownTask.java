/*
 * Stops the agent's service between the lifecycle listener's before-stop and after-stop callbacks,
 * then releases one latch count for a waiting thread.
 */
package com.esri.arcgis.portal.impl;

import java.util.concurrent.CountDownLatch;

class ShutdownTask implements Runnable {
	final CountDownLatch latch;
	final NodeAgent agent;
	
	ShutdownTask(NodeAgent agent, CountDownLatch latch) {
		this.agent = agent;
		this.latch = latch;
	}
	
	@Override
	public void run() {
		try {
			agent.lifecycleListener.beforeStop();
			agent.service.stop();
			agent.lifecycleListener.afterStop();
    	}catch (Exception e) {
    		e.printStackTrace();
    	}finally {
    		// This runs in finally, so waiters are released even when a stop step throws.
    		latch.countDown();
    	}
	}
}
