// Stand-in for the data store client: starts, stops and renames the local index server stand-in (IndexServer).
package com.esri.arcgis.datastore.portalclient;

import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class PortalDSClient {
	private static final String PID_NAME = "indexserver";
	private final File dataDir = new File(PathFinder.getInstallDir(), "index");
	private final int port;

	public PortalDSClient() throws IOException {
		port = Integer.parseInt(new ConfigManager().getIndexPort());
	}

	public boolean isElasticsearchRunningOnLocal() {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void startDataStore(Object options) throws IOException {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), IndexServer.class.getName(), String.valueOf(port), dataDir.getPath());
		Process process = builder.redirectOutput(Redirect.DISCARD).redirectError(Redirect.INHERIT).start();
		Files.writeString(ProcessUtil.getPidFile(PID_NAME).toPath(), String.valueOf(process.pid()));
	}

	public void stopDataStore(Object options) throws IOException {
		ProcessUtil.killProcessesFromPidFiles(PID_NAME);
	}

	public void renameMachine(String host) throws IOException {
		dataDir.mkdirs();
		Files.writeString(new File(dataDir, "machine").toPath(), host);
	}
}
