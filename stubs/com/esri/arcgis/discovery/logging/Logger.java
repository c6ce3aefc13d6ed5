// Stand-in for the shared logging library's logger: one line per message on standard output.
package com.esri.arcgis.discovery.logging;

import java.time.LocalDateTime;

public class Logger {
	public void log(Level level, Object code, String... params) {
		String text = params.length == 0 ? String.valueOf(code) : String.format(String.valueOf(code), (Object[]) params);
		System.out.println(LocalDateTime.now() + " " + level + " " + text);
	}

	public void debug(Object message) {
		log(Level.DEBUG, message);
		if (message instanceof Throwable) {
			((Throwable) message).printStackTrace(System.out);
		}
	}
}
