/*
 * Runs SQL against the PostgreSQL config store described by a ConfigStoreConnection. Each query or
 * update opens a new JDBC connection and closes it again through try-with-resources, so no
 * connection is held between calls.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.admin.core.security.SSLConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConfigStore {
	private final ConfigStoreConnection connection;

	public ConfigStore(ConfigStoreConnection connection) {
		this.connection = connection;
	}

	public SSLConfig getSSLConfig() throws SQLException {
		return new SSLConfig(query("select web_server_certificate_alias from ssl_config"));
	}

	public String query(String sql) throws SQLException {
		try (Connection db = open(); ResultSet result = db.createStatement().executeQuery(sql)) {
			// Reads only the first column of the first row; a query that returns no rows gives
			// null.
			return result.next() ? result.getString(1) : null;
		}
	}

	public int update(String sql, Object... values) throws SQLException {
		try (Connection db = open(); PreparedStatement statement = db.prepareStatement(sql)) {
			// JDBC parameters are 1-based, so update(sql, false, true) binds false to the first ?
			// and true to the second.
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			return statement.executeUpdate();
		}
	}

	private Connection open() throws SQLException {
		String url = "jdbc:postgresql://" + connection.getString("host") + ":" + connection.getInt("port") + "/" + connection.getString("database");
		return DriverManager.getConnection(url, connection.getString("user"), connection.getString("password"));
	}
}
