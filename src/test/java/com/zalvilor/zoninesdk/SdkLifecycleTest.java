/*
 * Checks that init starts three named threads and close ends them, and that an init with an empty
 * game id returns false and starts none.
 */
package com.zalvilor.zoninesdk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class SdkLifecycleTest {
	/**
	 * running() finds threads by these names, so they must match the names the SDK gives its
	 * threads.
	 */
	private static final String[] THREADS = {"ZonineHttp", "ZonineProfiler", "OpDataManager"};

	private static boolean running(String name) {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && name.equals(t.getName()));
	}

	@Test
	void initStartsTheThreadsAndCloseStopsThem() throws Exception {
		try (Collector collector = new Collector()) {
			ZonineSDK sdk = ZonineSDK.getInstance();
			assertTrue(collector.initSdk());
			// The half-second wait gives the threads time to start before their names are looked
			// up.
			Thread.sleep(500);
			for (String name : THREADS) {
				assertTrue(running(name), name);
			}
			sdk.close();
			for (String name : THREADS) {
				assertFalse(running(name), name);
			}
			// After close a monitor report returns false.
			assertFalse(sdk.singleMonitorReport("rooms", "{\"ts\":\"t\",\"count\":1}"));
		}
	}

	@Test
	void emptyGameIdStartsNothing() throws Exception {
		ZonineSDK sdk = ZonineSDK.getInstance();
		// The empty game id makes init return false and leaves isEnable false.
		assertFalse(sdk.init("", "a1", "s1", Collections.singletonList("http://127.0.0.1:1/report")));
		assertFalse(sdk.isEnable());
		Thread.sleep(300);
		for (String name : THREADS) {
			assertFalse(running(name), name);
		}
	}
}
