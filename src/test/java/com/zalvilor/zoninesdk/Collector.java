package com.zalvilor.zoninesdk;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A collector on loopback that records the body of every request it receives ("GET" for none).
 */
public class Collector implements AutoCloseable {
	public final List<String> bodies = new CopyOnWriteArrayList<>();
	/** While set, each request is answered only once it counts down (at most 2 s). */
	public volatile CountDownLatch hold;
	private final HttpServer server;

	public Collector() throws Exception {
		// Port 0 lets the OS choose a free port, so url() must read the bound port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// The body is recorded before the hold wait, so a held request already shows up in
				// await.
				bodies.add("GET".equals(exchange.getRequestMethod()) ? "GET" : body);
			}
			// The volatile field is read once, so the null check and the wait see the same latch
			// even if a test swaps it.
			CountDownLatch latch = hold;
			try {
				if (latch != null) {
					latch.await(2, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// -1 means the response has no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	/** Starts the SDK with the ids g1, a1, s1 and this collector's address. */
	public boolean initSdk() {
		return ZonineSDK.getInstance().init("g1", "a1", "s1", Collections.singletonList(url()));
	}

	/** The report's own value, parsed from a JSON-form request body. */
	public static JSONObject value(String body) {
		// The report's "value" field holds a JSON string, so the body is parsed twice.
		return JSONObject.parseObject(JSONObject.parseObject(body).getString("value"));
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
	}

	/** Waits up to the given seconds for a body that matches, and returns it, or null. */
	public String await(Predicate<String> match, int seconds) throws InterruptedException {
		// The do-while scans at least once, even with 0 seconds.
		long end = System.currentTimeMillis() + seconds * 1000L;
		do {
			for (String body : bodies) {
				if (match.test(body)) {
					return body;
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Waits until at most 45 s of the current minute have passed, so a short test stays in one minute. */
	public static void awaitEarlyInMinute() throws InterruptedException {
		// At 12:00:50 this waits about 10 s, until the next minute starts.
		while (System.currentTimeMillis() % 60000 > 45000) {
			Thread.sleep(200);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
