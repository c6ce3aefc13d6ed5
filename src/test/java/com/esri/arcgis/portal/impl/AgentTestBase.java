/*
 * Shared JUnit fixture that gives each test a fresh temporary install directory with config and
 * pids folders and points nodeagent.home at it. It writes default settings and copies System.out
 * into a buffer, so tests can wait for log lines. Helpers start an in-process NodeAgent or a
 * throwaway PostgreSQL cluster on STORE_PORT; cleanup pauses the agent, kills pid-file processes,
 * stops a leftover cluster and restores System.out.
 */
package com.esri.arcgis.portal.impl;

import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.util.PostgresUtil;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;

public abstract class AgentTestBase {
	static final int STORE_PORT = 55432;
	/**
	 * Tests count occurrences of this log text as completed monitoring rounds.
	 */
	static final String ROUND_END = "Checking the web server status failed";
	/**
	 * Takes the first entry listFiles returns under /usr/lib/postgresql; if that directory is
	 * missing, listFiles returns null and class initialization fails.
	 */
	static final File POSTGRES_HOME = new File("/usr/lib/postgresql").listFiles()[0];
	final ByteArrayOutputStream output = new ByteArrayOutputStream();
	final PrintStream console = System.out;
	File home;
	String clusterDir;
	NodeAgent agent;

	@Before
	public void createInstallDir() throws IOException {
		home = Files.createTempDirectory("agent").toFile();
		new File(home, "config").mkdir();
		new File(home, "pids").mkdir();
		System.setProperty("nodeagent.home", home.getPath());
		settings();
		// Each byte goes both to the buffer and to the real console, and autoflush keeps console
		// output immediate.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				output.write(b);
				console.write(b);
			}
		}, true));
	}

	@After
	public void stopLeftovers() throws Exception {
		if (agent != null) {
			agent.service.plugin.pausePlugin("");
		}
		ProcessUtil.killProcessesFromPidFiles();
		if (clusterDir != null && new File(clusterDir, "postmaster.pid").exists()) {
			// Immediate mode stops the cluster without waiting for clients or a checkpoint.
			ProcessUtil.run(Map.of(), POSTGRES_HOME + "/bin/pg_ctl", "-D", clusterDir, "stop", "-m", "immediate");
		}
		System.setOut(console);
	}

	void settings(String... lines) throws IOException {
		// Index port 9299 and database port STORE_PORT come first, then any extra lines;
		// settings("=0") adds an empty key with value 0.
		write("config/nodeagent.properties", "index.port=9299\ndb.port=" + STORE_PORT + "\n" + String.join("\n", lines));
	}

	void write(String name, String... lines) throws IOException {
		Files.write(new File(home, name).toPath(), String.join("\n", lines).getBytes());
	}

	void link(String name, File target) throws IOException {
		Files.createSymbolicLink(new File(home, name).toPath(), target.toPath());
	}

	void startAgent() throws Exception {
		agent = new NodeAgent();
		agent.service.start();
	}

	void startCluster(String name) throws Exception {
		clusterDir = home + "/" + name;
		// The link lets install-dir/database, the path getDBHomeDir returns, reach the PostgreSQL
		// binaries.
		link("database", POSTGRES_HOME);
		// Trust authentication with user postgres lets tests connect with an empty password.
		ProcessUtil.execute(Map.of(), POSTGRES_HOME + "/bin/initdb", "-D", clusterDir, "-A", "trust", "-U", "postgres");
		// Moves the server's socket files into the temporary home instead of the system socket
		// directory.
		Files.writeString(Path.of(clusterDir, "postgresql.conf"), "unix_socket_directories = '" + home + "'\n", StandardOpenOption.APPEND);
		PostgresUtil.startServer(POSTGRES_HOME.getPath(), clusterDir, home + "/cluster.log", STORE_PORT);
	}

	int count(String text) {
		return StringUtils.countMatches(output.toString(), text);
	}

	void awaitLog(String text, int times) throws InterruptedException {
		// Polls every 100 ms for at most 900 tries, about 90 seconds, and then fails with the text
		// as the assertion message.
		for (int i = 0; i < 900 && count(text) < times; i++) {
			Thread.sleep(100);
		}
		assertTrue(text, count(text) >= times);
	}

	static boolean awaitAnswer(String url) throws InterruptedException {
		// Polls up to 300 times, 100 ms apart, about 30 seconds.
		for (int i = 0; i < 300 && !answers(url); i++) {
			Thread.sleep(100);
		}
		return answers(url);
	}

	static boolean answers(String url) {
		try {
			// Any HTTP status counts as answering; only a connection failure gives false.
			return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() > 0;
		} catch (IOException e) {
			return false;
		}
	}
}
