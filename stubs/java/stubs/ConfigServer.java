/*
 * Stand-in for the remote config server: serves the document in body at the port and path of a
 * URL on this machine; a null body closes the connection without an answer.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

public class ConfigServer {
	public static volatile String body;

	public static HttpServer start(String url) throws Exception {
		URL u = new URL(url);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", u.getPort()), 0);
		server.createContext(u.getPath(), exchange -> {
			String answer = body;
			if (answer != null) {
				byte[] bytes = answer.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
