// Stand-in for the index server: a loopback HTTP server answering the agent's REST calls from the index folders in its data dir.
package com.esri.arcgis.datastore.portalclient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IndexServer {
	public static void main(String[] args) throws IOException {
		File dataDir = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> reply(exchange, Files.readString(new File(dataDir, "machine").toPath())));
		server.createContext("/_cat/indices", exchange -> reply(exchange, String.join("\n", indices(dataDir))));
		server.start();
	}

	private static String[] indices(File dataDir) {
		String[] names = new File(dataDir, "indices").list((dir, name) -> new File(dir, name).isDirectory());
		return names == null ? new String[0] : names;
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream response = exchange.getResponseBody()) {
			response.write(bytes);
		}
	}
}
