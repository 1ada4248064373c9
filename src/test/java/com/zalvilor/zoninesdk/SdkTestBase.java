package com.zalvilor.zoninesdk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the SDK once for a test class, as a game server does, with a collector on loopback.
 */
public abstract class SdkTestBase {
	protected static Collector collector;
	protected static final ZonineSDK sdk = ZonineSDK.getInstance();

	@BeforeAll
	static void start() throws Exception {
		collector = new Collector();
		assertTrue(collector.initSdk());
	}

	@AfterAll
	static void stop() {
		// Closing here lets the next test class init the same instance again.
		sdk.close();
		collector.close();
	}
}
