/*
 * Properties bound to one file path. The constructor loads the file and throws IOException if it
 * is missing. save rewrites that same file, with an optional header comment, replacing its
 * previous contents.
 */
package com.esri.arcgis.portal.util;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public class EnhancedProperties extends Properties {
	private final String path;

	public EnhancedProperties(String path) throws IOException {
		this.path = path;
		try (Reader reader = new FileReader(path)) {
			load(reader);
		}
	}

	public String getString(String key) {
		return getProperty(key);
	}

	public void save() throws IOException {
		save(null);
	}

	public void save(String comment) throws IOException {
		try (Writer writer = new FileWriter(path)) {
			store(writer, comment);
		}
	}
}
