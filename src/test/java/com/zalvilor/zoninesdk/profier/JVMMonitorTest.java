/*
 * Checks the JVM monitor's figures: CPU usage measured between two calls as a share of all
 * processors, memory and thread counts, and GC figures given as changes since the previous call.
 */
package com.zalvilor.zoninesdk.profier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JVMMonitorTest {
	private final ZonineJVMMonitor monitor = ZonineJVMMonitor.getInstance();

	@Test
	void cpuUsageIsAShareOfAllProcessors() {
		// The first call sets the baseline, so the second measures the one-second busy loop since
		// then.
		monitor.getCpuUsage();
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			Math.sqrt(Math.random());
		}
		double usage = monitor.getCpuUsage();
		// One busy thread uses about one processor, so the share must exceed half of 1 /
		// processors and stay at most 1.0.
		assertTrue(usage > 0.5 / monitor.getAvailableProcessors() && usage <= 1.0, String.valueOf(usage));
		assertTrue(monitor.getTotalPhysicalMemory() > 0 && monitor.getThreadCount() > 0);
		assertTrue(monitor.getUsedMemoryMB() > 0 && monitor.getUsedMemoryMB() < monitor.getTotalMemoryMB());
	}

	@Test
	void gcFiguresAreDeltasSinceThePreviousCall() {
		monitor.getGc();
		System.gc();
		long[] afterGc = monitor.getGc();
		// Index 2 counts at least the one System.gc() since the previous call; an immediate repeat
		// gives 0 at indexes 2 and 3.
		assertTrue(afterGc[2] >= 1);
		long[] again = monitor.getGc();
		assertEquals(0, again[2]);
		assertEquals(0, again[3]);
	}
}
