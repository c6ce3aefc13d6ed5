/*
 * Integration tests that run the agent and check its side effects. The first seeds a real
 * PostgreSQL cluster and, after one round, expects app rows pointing at this host without https,
 * reset disabled only on the built-in account, and the token key in gateway.properties. The second
 * expects the archive kept while backuprestore.json exists and emptied once it is removed.
 */
package com.esri.arcgis.portal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.IPUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class ConfigStoreTest extends AgentTestBase {
	@Test
	public void databaseRoundUpdatesTheStoreAndSharesTheTokenKey() throws Exception {
		startCluster("store");
		try (Connection store = DriverManager.getConnection("jdbc:postgresql://localhost:" + STORE_PORT + "/postgres", "postgres", "")) {
			store.createStatement().execute(new String(getClass().getResourceAsStream("/schema.sql").readAllBytes()));
			store.createStatement().execute("insert into token_config values ('key-1');"
					+ "insert into registered_apps values ('app', 'old.host', true);"
					+ "insert into accounts values ('admin', true, true), ('user', false, true)");
			write("config/configstore.json", "{\"host\": \"localhost\", \"port\": " + STORE_PORT + ", \"database\": \"postgres\", \"user\": \"postgres\", \"password\": \"\"}");
			// A lone = line gives the file one property with an empty key and empty value; the
			// test later reads the token from that empty key in gateway.properties.
			write("config/admin.properties", "=");
			write("config/gateway.properties", "=");
			startAgent();
			awaitLog(ROUND_END, 1);
			ResultSet apps = store.createStatement().executeQuery("select hostname, https from registered_apps");
			assertTrue(apps.next());
			assertEquals(IPUtil.getFQLocalHost(), apps.getString(1));
			assertFalse(apps.getBoolean(2));
			// Ordering by username puts admin, the built-in account, first, so reset is expected
			// off there and still on for user.
			ResultSet accounts = store.createStatement().executeQuery("select password_reset_enabled from accounts order by username");
			assertTrue(accounts.next());
			assertFalse(accounts.getBoolean(1));
			assertTrue(accounts.next());
			assertTrue(accounts.getBoolean(1));
		}
		assertEquals("key-1", new EnhancedProperties(home + "/config/gateway.properties").getString(""));
	}

	@Test
	public void walArchiveIsCleanedOnlyWhenNoBackupRuns() throws Exception {
		settings("wal.archive.dir=" + home + "/wal", "wal.archive.max.size.mb=1");
		new File(home, "wal").mkdir();
		// 1024 * 1024 NUL characters take one byte each in UTF-8, giving 1048576 bytes, exactly
		// the 1 MB cap set above.
		write("wal/000000010000000000000001", new String(new char[1024 * 1024]));
		// An empty JSON object still makes the site count as initialized, since only the file's
		// presence is checked.
		write("config/configstore.json", "{}");
		write("config/admin.properties", "=elsewhere");
		write("config/backuprestore.json", "{}");
		startAgent();
		awaitLog(ROUND_END, 1);
		agent.service.plugin.pausePlugin("");
		assertEquals(1, new File(home, "wal").list().length);
		new File(home, "config/backuprestore.json").delete();
		agent.service.plugin.resumePlugin("");
		awaitLog(ROUND_END, 2);
		assertEquals(0, new File(home, "wal").list().length);
	}
}
