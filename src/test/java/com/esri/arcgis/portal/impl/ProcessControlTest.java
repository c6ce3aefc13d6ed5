/*
 * Exercises the agent's process control against real processes: sleep children registered under
 * pids/, a web server linked from the webserver.dir system property, and a Postgres cluster. Each
 * test lays out files in the agent home, starts the agent, then checks surviving processes, log
 * lines, open file handles or HTTP answers.
 */
package com.esri.arcgis.portal.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.util.PostgresUtil;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProcessControlTest extends AgentTestBase {
	/**
	 * The webserver.dir system property must be set: new File(null) throws NullPointerException
	 * during class initialisation, which fails every test here.
	 */
	static final File WEB_SERVER = new File(System.getProperty("webserver.dir"));
	static final String WEB_SERVER_URL = "http://localhost:8080/";

	/**
	 * Starts a 300-second sleep as a disposable target and files its pid as pids/<name>.pid, so
	 * the agent can find it by that name.
	 */
	Process sleeper(String name) throws Exception {
		Process process = new ProcessBuilder("sleep", "300").start();
		write("pids/" + name + ".pid", String.valueOf(process.pid()));
		return process;
	}

	@Test
	public void killsProcessesMarkedForTermination() throws Exception {
		Process marked = sleeper("marked");
		Process other = sleeper("other");
		write("config/terminate", "marked");
		startAgent();
		awaitLog(ROUND_END, 1);
		assertTrue(marked.waitFor(5, TimeUnit.SECONDS));
		// Only the name listed in config/terminate is targeted, so the unlisted sleeper must still
		// be running.
		assertTrue(other.isAlive());
		assertFalse(new File(home, "config/terminate").exists());
	}

	@Test
	public void closesTheTerminationFileWhenAKillFails() throws Exception {
		// An empty pid file holds no pid, so killing the marked name fails, as the awaited log
		// line confirms.
		write("pids/marked.pid", "");
		write("config/terminate", "marked");
		startAgent();
		awaitLog("Killing the processes marked for termination failed", 1);
		new File(home, "pids/marked.pid").delete();
		// /proc/self/fd lists this JVM's open descriptors (Linux only), and the agent runs in this
		// JVM; none may resolve to the termination file, so the agent must close it even when the
		// kill fails.
		for (File handle : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(new File(home, "config/terminate").getCanonicalPath(), handle.getCanonicalPath());
		}
	}

	@Test
	public void restartsTheWebServerFoundStopped() throws Exception {
		link("webserver", WEB_SERVER);
		startAgent();
		awaitLog("Started the web server.", 1);
		assertTrue(awaitAnswer(WEB_SERVER_URL));
	}

	@Test
	public void stopEndsTheWebServerAndTheDatabase() throws Exception {
		link("webserver", WEB_SERVER);
		startCluster("db");
		TomcatUtil.startServer(home + "/webserver");
		assertTrue(awaitAnswer(WEB_SERVER_URL));
		startAgent();
		// stop() must shut down both the Tomcat server and the Postgres cluster the test started
		// on STORE_PORT.
		agent.service.stop();
		assertFalse(answers(WEB_SERVER_URL));
		assertFalse(PostgresUtil.isServerRunning(POSTGRES_HOME.getPath(), clusterDir, STORE_PORT));
	}

	@Test
	public void stopKillsWhatPidFilesNameWhenTheWaitRunsOut() throws Exception {
		Process leftover = sleeper("leftover");
		startAgent();
		// Switching the unit to nanoseconds makes stop's wait run out at once, forcing the kill of
		// processes named by pid files; the static field is shared, so finally restores seconds
		// for later tests.
		NodeAgent.THREAD_KILL_WAIT_TIME_UNITS = TimeUnit.NANOSECONDS;
		try {
			agent.service.stop();
		} finally {
			NodeAgent.THREAD_KILL_WAIT_TIME_UNITS = TimeUnit.SECONDS;
		}
		assertTrue(leftover.waitFor(5, TimeUnit.SECONDS));
	}
}
