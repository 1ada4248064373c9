/*
 * Stand-in for the Zonine collector server, which is not part of this project: it listens on
 * 127.0.0.1 at the port given on the command line, answers every request with 200 and an empty
 * body, and prints one line per request: method, path and the body as received.
 *
 * Run: java stubs/CollectorStandIn.java 18080
 */

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CollectorStandIn {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			synchronized (System.out) {
				System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
				System.out.flush();
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}
}
