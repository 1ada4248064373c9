/*
 * Exercises the HTTP client singleton directly: init starts it once, queued requests go out one at
 * a time in order, direct posts and gets return the response, and nothing goes out after close. A
 * high mark limits how many requests may wait in the queue.
 */
package com.zalvilor.zoninesdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class ZonineHttpTest {
	private final ZonineHttp http = ZonineHttp.getInstance();

	@Test
	void queuedRequestsArriveInOrderAndNothingAfterClose() throws Exception {
		try (Collector collector = new Collector()) {
			assertTrue(http.init(3000));
			// A second init while running returns false.
			assertFalse(http.init(3000));
			assertTrue(http.asyncRequest(collector.url(), "r0"));
			assertTrue(http.asyncRequest(collector.url(), "r1"));
			// The form without a body sends a GET, which the collector records as "GET".
			assertTrue(http.asyncRequest(collector.url()));
			assertNotNull(collector.await("GET"::equals, 5));
			assertEquals(Arrays.asList("r0", "r1", "GET"), collector.bodies);
			// doPost and doGet send at once and return a response carrying the server's status
			// 200.
			assertEquals(200, http.doPost(collector.url(), "direct").getStatus());
			assertEquals(200, http.doGet(collector.url()).getStatus());

			http.close();
			assertFalse(http.asyncRequest(collector.url(), "late"));
			// After close, queuing returns false and doPost returns null; the half-second wait
			// shows no late request arrived.
			assertNull(http.doPost(collector.url(), "late"));
			Thread.sleep(300);
			assertEquals(Arrays.asList("r0", "r1", "GET", "direct", "GET"), collector.bodies);
		}
	}

	@Test
	void requestPastTheHighMarkIsRefused() throws Exception {
		try (Collector collector = new Collector()) {
			assertTrue(http.init(3000));
			http.setHighMark(2);
			collector.hold = new CountDownLatch(1);
			assertTrue(http.asyncRequest(collector.url(), "h0"));
			// Waiting until h0 has arrived means it has left the queue, so h1 and h2 alone fill
			// the mark of 2 and h3 is refused.
			assertNotNull(collector.await("h0"::equals, 5));
			assertTrue(http.asyncRequest(collector.url(), "h1"));
			assertTrue(http.asyncRequest(collector.url(), "h2"));
			assertFalse(http.asyncRequest(collector.url(), "h3"));
			collector.hold.countDown();
			assertNotNull(collector.await("h2"::equals, 5));
			assertEquals(Arrays.asList("h0", "h1", "h2"), collector.bodies);
			http.close();
			// The mark goes back to 256 because the client is a singleton shared with other tests.
			http.setHighMark(256);
		}
	}
}
