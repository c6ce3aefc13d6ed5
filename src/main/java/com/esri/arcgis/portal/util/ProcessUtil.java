/*
 * Tracks and runs external processes. Each tracked process has a pid file named after it in the
 * pids directory; findProcess reads the number, and the kill methods forcibly destroy any live
 * process and delete its file. run starts a command with stdout discarded and stderr inherited and
 * waits for its exit code; execute turns a nonzero code into IOException.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;

public class ProcessUtil {
	public static File getPidFile(String name) {
		return new File(PathFinder.getPidDir(), name + ".pid");
	}

	public static Optional<ProcessHandle> findProcess(String name) throws IOException {
		File pidFile = getPidFile(name);
		if (!pidFile.exists()) {
			return Optional.empty();
		}
		// A pid with no live process gives an empty Optional; file text that isn't a number throws
		// NumberFormatException.
		return ProcessHandle.of(Long.parseLong(Files.readString(pidFile.toPath()).trim()));
	}

	public static void killProcessesFromPidFiles() throws IOException {
		File[] pidFiles = new File(PathFinder.getPidDir()).listFiles((dir, file) -> file.endsWith(".pid"));
		for (File pidFile : pidFiles == null ? new File[0] : pidFiles) {
			// Strips only a trailing .pid, so webserver.pid yields the name webserver.
			killProcessesFromPidFiles(pidFile.getName().replaceFirst("\\.pid$", ""));
		}
	}

	public static void killProcessesFromPidFiles(String name) throws IOException {
		findProcess(name).ifPresent(ProcessHandle::destroyForcibly);
		// The pid file is deleted even when no live process was found.
		getPidFile(name).delete();
	}

	public static int run(Map<String, String> environment, String... command) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT);
		// Given variables are added to the inherited environment and override any of the same
		// name.
		builder.environment().putAll(environment);
		return builder.start().waitFor();
	}

	public static void execute(Map<String, String> environment, String... command) throws IOException, InterruptedException {
		if (run(environment, command) != 0) {
			throw new IOException(String.join(" ", command) + " failed");
		}
	}
}
