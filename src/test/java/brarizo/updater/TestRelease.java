/*
 * Builds a throwaway release and serves it over HTTP for the updater tests. The release holds a
 * latest.xml and, for each component, a folder with files.xml, update.xml and a text file. The
 * static helpers write and read UTF-8 files and clear the working folder between tests. A test
 * must call stop, or the server keeps its port.
 */
package brarizo.updater;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: a release in a folder, served over HTTP as an update server
 * does. Each component's update.xml moves <component>.txt into the working
 * folder.
 */
class TestRelease {

	/**
	 * A temporary directory that holds the served tree; tests compare their results with files
	 * under it.
	 */
	final File root;
	final String url;
	private final HttpServer server;

	/**
	 * Arguments come in name/version pairs, for example ("core", "1.1", "gui", "1.0"). An odd
	 * count fails on the i + 1 lookup.
	 */
	TestRelease(String... componentsAndVersions) throws IOException {
		root = Files.createTempDirectory("release").toFile();
		write(new File(root, "latest.xml"), latestXml(componentsAndVersions));
		for (int i = 0; i < componentsAndVersions.length; i += 2) {
			String name = componentsAndVersions[i];
			write(new File(root, name + "/files.xml"), "<files><file name=\"update.xml\"/><file name=\""
					+ name + ".txt\"/></files>");
			write(new File(root, name + "/update.xml"), "<update><instruction action=\"MOVE\" filename=\""
					+ name + ".txt\" destination=\"" + name + ".txt\"/></update>");
			write(new File(root, name + "/" + name + ".txt"), name + " " + componentsAndVersions[i + 1]);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The request path maps straight under root, so /core/files.xml is served from
				// root/core/files.xml.
				File file = new File(root, exchange.getRequestURI().getPath());
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
				// A missing file gets 404 and length -1, which sends no body; the empty array
				// written next adds nothing.
				exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? body.length : -1);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	/**
	 * Writes one element per component, named after it, whose folder equals its name.
	 */
	static String latestXml(String... componentsAndVersions) {
		StringBuilder xml = new StringBuilder("<information>\n<pubDate>2026-12-17</pubDate>\n<message>test</message>\n");
		for (int i = 0; i < componentsAndVersions.length; i += 2) {
			String name = componentsAndVersions[i];
			xml.append("<" + name + "><version>" + componentsAndVersions[i + 1] + "</version><folder>" + name
					+ "</folder></" + name + ">\n");
		}
		return xml.append("</information>\n").toString();
	}

	/** A URL on which nothing listens. */
	static String downUrl() throws IOException {
		// Binds a free port and closes it at once, leaving a port with no listener.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://localhost:" + socket.getLocalPort();
	}

	static void write(File file, String text) throws IOException {
		// The path is made absolute first because a bare name such as updater.ini has no parent
		// otherwise.
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Empties what the programs write in the working folder (target/work, set in pom.xml). */
	static void resetWorkingFolder() throws IOException {
		// These are the names the updater, the splash and these tests create in the working
		// folder.
		for (String name : new String[] { "latest.xml", "tmp", "out.txt", "updater.ini", "data", "core.txt",
				"gui.txt" }) {
			UpdaterMain.delete(new File(name));
		}
	}
}
