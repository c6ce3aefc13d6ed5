/*
 * Entry point of the node agent process. It reads nodeagent.properties, sets the high-availability
 * flag, wraps a ProcessMonitor in a PluginService and starts it, then parks the main thread. TERM
 * and INT both call stop, which runs a ShutdownTask on a new thread, waits up to 60 seconds on the
 * latch, and then runs an ExitTask.
 */
package com.esri.arcgis.portal.impl;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.plugins.HAPlugin;
import com.esri.arcgis.portal.plugins.ProcessMonitor;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sun.misc.Signal;

public class NodeAgent implements NodeAgentContext {
	/**
	 * Public and mutable time unit for waits on thread kills.
	 */
	public static TimeUnit THREAD_KILL_WAIT_TIME_UNITS = TimeUnit.SECONDS;
	final Logger logger = new Logger();
	final LifecycleListener lifecycleListener = new LifecycleListener(logger);
	final PluginService service;

	NodeAgent() throws IOException {
		ConfigManager config = new ConfigManager();
		// Only "true", in any letter case, enables HA; an absent or any other value leaves it
		// false.
		HAPlugin.underHA = Boolean.parseBoolean(config.getProperty("high.availability", "false"));
		service = new PluginService(new ProcessMonitor(), config.getProperties(), this);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	void stop() {
		CountDownLatch latch = new CountDownLatch(1);
		new Thread(new ShutdownTask(this, latch)).start();
		try {
			// The await result is ignored, so an interrupted wait or a shutdown that takes longer
			// than 60 seconds still goes on to ExitTask.
			latch.await(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.debug(e);
		}
		new ExitTask(this).run();
	}

	public static void main(String[] args) throws Exception {
		NodeAgent agent = new NodeAgent();
		Signal.handle(new Signal("TERM"), signal -> agent.stop());
		Signal.handle(new Signal("INT"), signal -> agent.stop());
		agent.service.start();
		// A thread joining itself never returns, so the JVM stays up until the process is ended.
		Thread.currentThread().join();
	}
}
