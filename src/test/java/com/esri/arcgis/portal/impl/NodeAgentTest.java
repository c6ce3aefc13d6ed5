/*
 * Tests the agent's lifecycle. One test runs NodeAgent in a separate JVM, sends it a termination
 * request once the watchdog runs, and expects exit code 0 with the stop messages logged. The other
 * pauses and resumes the in-process plugin and checks that rounds halt and then continue.
 */
package com.esri.arcgis.portal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import org.junit.Test;

public class NodeAgentTest extends AgentTestBase {
	@Test(timeout = 60000)
	public void startsTheMonitorAndStopsOnSignal() throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Merging stderr into stdout lets one reader see every log line the child prints.
		Process process = new ProcessBuilder(java, "-Dnodeagent.home=" + home, "-cp", System.getProperty("java.class.path"), NodeAgent.class.getName()).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while (!(line = reader.readLine()).contains("The watchdog thread is running.")) {
		}
		// On Unix, ProcessHandle.destroy sends SIGTERM, which reaches the TERM handler registered
		// in NodeAgent.main.
		process.toHandle().destroy();
		StringBuilder log = new StringBuilder();
		while ((line = reader.readLine()) != null) {
			log.append(line).append('\n');
		}
		// Exit code 0 shows the shutdown path ended the process normally.
		assertEquals(0, process.waitFor());
		assertTrue(log.toString(), log.indexOf("Stopping the process monitor.") > 0);
		assertTrue(log.toString(), log.indexOf("Terminating the node agent process.") > 0);
	}

	@Test
	public void pauseStopsTheWatchdogAndResumeStartsAnother() throws Exception {
		settings("=0");
		startAgent();
		awaitLog(ROUND_END, 2);
		agent.service.plugin.pausePlugin("");
		awaitLog("Stopping the watchdog thread.", 1);
		// Once the watchdog has stopped, no new round marker may appear in the next 500 ms.
		int rounds = count(ROUND_END);
		Thread.sleep(500);
		assertEquals(rounds, count(ROUND_END));
		agent.service.plugin.resumePlugin("");
		// A second running message shows that a new watchdog thread started.
		awaitLog("The watchdog thread is running.", 2);
		awaitLog(ROUND_END, rounds + 1);
	}
}
