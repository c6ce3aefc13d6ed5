/*
 * Talks to the index server over plain HTTP, using index.host (default localhost) and index.port
 * (default 9200) from nodeagent.properties. Each request opens and closes its own
 * HttpURLConnection. connect sets the connected flag only after a GET on the root succeeds, and
 * disconnect just clears that flag.
 */
package com.esri.arcgis.portal.admin.index;

import com.esri.arcgis.portal.impl.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

public class ElasticSearchManager {
	private final String url;
	private boolean connected = false;

	public ElasticSearchManager() throws IOException {
		ConfigManager config = new ConfigManager();
		url = "http://" + config.getProperty("index.host", "localhost") + ":" + config.getIndexPort();
	}

	public void connect() throws IOException {
		get("/");
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}

	public List<String> getIndicesList() throws IOException {
		// Asks _cat/indices for only the index column, one name per line, and drops blank lines,
		// so a server with no indices gives an empty list.
		return get("/_cat/indices?h=index").lines().map(String::trim).filter(name -> !name.isEmpty()).collect(Collectors.toList());
	}

	public void disconnect() {
		connected = false;
	}

	private String get(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
		// getInputStream throws IOException on HTTP error statuses such as 404, so failures
		// surface as exceptions instead of error bodies.
		try (InputStream response = connection.getInputStream()) {
			return new String(response.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}
}
