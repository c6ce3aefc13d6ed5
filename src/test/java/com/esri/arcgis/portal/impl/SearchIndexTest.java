/*
 * Checks that an agent round starts and probes the index server for a site with an index folder,
 * config store and admin properties, and that stop ends it.
 */
package com.esri.arcgis.portal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.util.IPUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class SearchIndexTest extends AgentTestBase {
	static final String INDEX_SERVER_URL = "http://localhost:9299/";

	@Before
	public void createSite() throws Exception {
		// Only the items index folder exists, so one round logs that the index server lacks
		// expected indices.
		new File(home, "index/indices/items").mkdirs();
		write("config/configstore.json", "{}");
		write("config/admin.properties", "=elsewhere");
	}

	@Test
	public void roundStartsAndChecksTheIndexServerAndStopEndsIt() throws Exception {
		startAgent();
		awaitLog(ROUND_END, 1);
		assertEquals(1, count("Started the index server."));
		assertTrue(answers(INDEX_SERVER_URL));
		// The agent must record the fully qualified local host name in index/machine.
		assertEquals(IPUtil.getFQLocalHost(), Files.readString(new File(home, "index/machine").toPath()));
		assertEquals(1, count("The index server lacks expected indices."));
		assertEquals(0, count("Could not connect to the index server."));
		agent.service.stop();
		assertFalse(answers(INDEX_SERVER_URL));
	}

	@Test
	public void connectedRoundUnderHighAvailabilityLogsNoFailure() throws Exception {
		// With high availability on, a round that reaches the index server logs one successful
		// connection and no connection failure.
		settings("high.availability=true");
		startAgent();
		awaitLog(ROUND_END, 1);
		assertEquals(1, count("Connected to the index server."));
		assertEquals(0, count("Could not connect to the index server."));
	}
}
