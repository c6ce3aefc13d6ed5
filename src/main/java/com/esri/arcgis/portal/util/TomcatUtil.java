/*
 * Controls the web server through its catalina.sh script and reads its SSL settings from
 * conf/server.xml. Start and stop set CATALINA_PID to pids/webserver.pid, the file isServerRunning
 * reads. The running check therefore depends on the script having written that file.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TomcatUtil {
	private static final String PID_NAME = "webserver";

	public static void startServer(String home) throws Exception {
		catalina(home, "start");
	}

	public static void stopServer(String home) throws Exception {
		catalina(home, "stop");
	}

	public static boolean isServerRunning(String home) throws Exception {
		// A missing pid file or a process that is no longer alive both give false.
		return ProcessUtil.findProcess(PID_NAME).map(ProcessHandle::isAlive).orElse(false);
	}

	private static void catalina(String home, String command) throws Exception {
		ProcessUtil.execute(Map.of("CATALINA_PID", ProcessUtil.getPidFile(PID_NAME).getPath()), home + "/bin/catalina.sh", command);
	}

	public static Map<String, String> getSSLConfig() throws Exception {
		Map<String, String> config = new HashMap<>();
		File serverXml = new File(PathFinder.getWebServerHomeDir(), "conf/server.xml");
		// Collects Connector elements at any depth in the document.
		NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml).getElementsByTagName("Connector");
		for (int i = 0; i < connectors.getLength(); i++) {
			Element connector = (Element) connectors.item(i);
			// Only connectors whose SSLEnabled attribute is "true", in any case, contribute.
			if (Boolean.parseBoolean(connector.getAttribute("SSLEnabled"))) {
				// Attributes from every SSL connector and its nested elements go into one flat
				// map. A later element overwrites an earlier one with the same attribute name, so
				// a nested element's certificateKeystoreFile sits beside the connector's own
				// attributes.
				addAttributes(connector, config);
			}
		}
		return config;
	}

	private static void addAttributes(Node element, Map<String, String> config) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			config.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Recurses only into element children, skipping text and comment nodes.
			if (children.item(i) instanceof Element) {
				addAttributes(children.item(i), config);
			}
		}
	}
}
