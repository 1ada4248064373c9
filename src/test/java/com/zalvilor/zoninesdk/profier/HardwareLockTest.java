/*
 * Holds the hardware monitor's lock file itself, runs a hardware monitor pass, and checks that no
 * hardware report (dataType 6) reaches the collector. A later monitor report is awaited first, so
 * the check runs after requests queued behind the pass have arrived.
 */
package com.zalvilor.zoninesdk.profier;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvilor.zoninesdk.Collector;
import com.zalvilor.zoninesdk.ZonineSDK;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

class HardwareLockTest {

	@Test
	void noHardwareReportWithoutTheLock() throws Exception {
		ZonineSDK sdk = ZonineSDK.getInstance();
		try (Collector collector = new Collector();
				FileChannel channel = FileChannel.open(Paths.get(ZonineHardwareMonitor.LOCK_FILE),
						StandardOpenOption.CREATE, StandardOpenOption.WRITE);
				FileLock lock = channel.tryLock()) {
			// tryLock gives null when another process holds the lock, and the test needs to own
			// it.
			assertNotNull(lock);
			assertTrue(collector.initSdk());
			ZonineOSHISysProfiler profiler = ZonineOSHISysProfiler.getInstance();
			ZonineHardwareMonitor.getInstance().doHardwareMonitor(profiler.showCpuInfo(), profiler.showMemInfo(), profiler.showNetInfo());
			sdk.singleMonitorReport("after", "{\"ts\":\"t\"}");
			assertNotNull(collector.await(b -> b.contains("\"key\":\"after\""), 5));
			assertTrue(collector.bodies.stream().noneMatch(b -> b.contains("\"dataType\":6")));
			sdk.close();
		}
	}
}
