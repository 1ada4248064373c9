/*
 * Runs the profiler analyzers and the hardware monitor against the SDK started by SdkTestBase and
 * checks what the collector receives. Each analyzer sends a monitor report keyed zonineCpu,
 * zonineNet, zonineMem or zonineGc, and the hardware monitor sends dataType 6 reports whose disk
 * section gains read and write figures from its second sample on.
 */
package com.zalvilor.zoninesdk.profier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zalvilor.zoninesdk.Collector;
import com.zalvilor.zoninesdk.SdkTestBase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ProfilerTest extends SdkTestBase {
	private static final ZonineProfilerAnalyzer analyzer = ZonineProfilerAnalyzer.getInstance();

	/**
	 * Waits up to 5 s for the monitor report with this key and returns its parsed value, failing
	 * the test when none arrives.
	 */
	private static JSONObject monitorValue(String key) throws InterruptedException {
		String body = collector.await(b -> b.contains("\"key\":\"" + key + "\""), 5);
		assertNotNull(body, key);
		return Collector.value(body);
	}

	@Test
	void analyzersSendTheirMonitorReports() throws Exception {
		sdk.setReportJson(true);
		// A busy thread runs during the CPU analysis so at least one core shows load; it is
		// interrupted once the analysis returns.
		Thread busy = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				Math.sqrt(Math.random());
			}
		});
		busy.start();
		analyzer.doCpuAnalyze();
		busy.interrupt();
		analyzer.doNetAnalyze();
		analyzer.doMemAnalyze();
		analyzer.doGcAnalyze();

		JSONObject cpu = monitorValue("zonineCpu");
		double sum = 0;
		int cores = 0;
		// Counts the keys cpu-1, cpu-2, and so on until one is missing, summing their values.
		for (; cpu.containsKey("cpu-" + (cores + 1)); cores++) {
			sum += cpu.getDoubleValue("cpu-" + (cores + 1));
		}
		assertTrue(sum > 0);
		// The other CPU key must hold the mean of the per-core figures, within 0.002.
		assertEquals(sum / cores, cpu.getDoubleValue("平均占用时间"), 0.002);
		assertTrue(monitorValue("zonineNet").containsKey("网络发送流量(KB)"));
		assertTrue(monitorValue("zonineMem").containsKey("occupy(%)"));
		assertTrue(monitorValue("zonineGc").containsKey("full gc 次数"));
	}

	@Test
	void hardwareReportCarriesDiskDeltasFromTheSecondSample() throws Exception {
		ZonineOSHISysProfiler profiler = ZonineOSHISysProfiler.getInstance();
		ZonineHardwareMonitor monitor = ZonineHardwareMonitor.getInstance();
		sdk.setHdwareType(HdwareType.GAME_SERVER);
		sdk.setReportJson(true);
		// The first two passes are sent as JSON and the third as text, so two JSON bodies and one
		// text body are expected.
		monitor.doHardwareMonitor(profiler.showCpuInfo(), profiler.showMemInfo(), profiler.showNetInfo());
		monitor.doHardwareMonitor(profiler.showCpuInfo(), profiler.showMemInfo(), profiler.showNetInfo());
		sdk.setReportJson(false);
		monitor.doHardwareMonitor(profiler.showCpuInfo(), profiler.showMemInfo(), profiler.showNetInfo());

		String text = collector.await(b -> b.startsWith("6|HardwareData|g1|a1|s1|"), 5);
		assertNotNull(text);
		String[] fields = text.split("\\|", -1);
		// The text body has 6 header fields and 26 data fields; the limit of -1 keeps empty
		// trailing fields in the count, and data field 4 holds "game", as basicInfo's hostname
		// does in JSON.
		assertEquals(6 + 26, fields.length);
		assertEquals("game", fields[6 + 4]);
		List<JSONObject> reports = collector.bodies.stream().filter(b -> b.contains("\"dataType\":6"))
				.map(Collector::value).collect(Collectors.toList());
		assertEquals(2, reports.size());
		assertEquals("game", reports.get(0).getJSONObject("basicInfo").getString("hostname"));
		// readBytes and writeBytes appear only from the second report on, not in the first
		// sample's disk section.
		assertFalse(reports.get(0).getJSONObject("diskInfo").containsKey("readBytes"));
		assertTrue(reports.get(1).getJSONObject("diskInfo").containsKey("readBytes"));
		assertTrue(reports.get(1).getJSONObject("diskInfo").containsKey("writeBytes"));
	}

	@Test
	void diskStatsFallbackReadsTheSectorFields() {
		// readSysDiskStatInfo updates the disk object returned here, so totals read before and
		// after the call can be compared.
		JSONObject disk = ZonineOSHISysProfiler.getInstance().doDiskMonitor();
		long read = disk.getLongValue("totalReadBytes");
		ZonineOSHISysProfiler.getInstance().readSysDiskStatInfo();
		assertTrue(read > 0 && disk.getLongValue("totalReadBytes") >= read);
		assertTrue(disk.getLongValue("totalWriteBytes") > 0);
	}
}
