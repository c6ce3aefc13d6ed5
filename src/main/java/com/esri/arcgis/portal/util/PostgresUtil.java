/*
 * Controls a PostgreSQL server by running home/bin/pg_ctl with a data directory and port. Start
 * waits for startup and logs to the given file, and stop uses fast mode; both throw on a nonzero
 * exit. isServerRunning treats exit code 0 from pg_ctl status as running.
 */
package com.esri.arcgis.portal.util;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class PostgresUtil {
	public static void startServer(String home, String dataDir, String logFile, int port) throws Exception {
		ProcessUtil.execute(Map.of(), pgCtl(home, dataDir, port, "start", "-w", "-l", logFile));
	}

	public static void stopServer(String home, String dataDir, int port) throws Exception {
		ProcessUtil.execute(Map.of(), pgCtl(home, dataDir, port, "stop", "-m", "fast"));
	}

	public static boolean isServerRunning(String home, String dataDir, int port) throws Exception {
		return ProcessUtil.run(Map.of(), pgCtl(home, dataDir, port, "status")) == 0;
	}

	private static String[] pgCtl(String home, String dataDir, int port, String... arguments) {
		// -o passes "-p port" to the server, e.g. port 55432 with status gives pg_ctl -D dir -o
		// "-p 55432" status.
		return (String[]) ArrayUtils.addAll(new String[] { home + "/bin/pg_ctl", "-D", dataDir, "-o", "-p " + port }, arguments);
	}
}
