/*
 * Checks that ZonineSysProfiler, once init returns true, gives real CPU, memory, GC, network and
 * disk figures, and an empty CPU result after close.
 */
package com.zalvilor.zoninesdk.profier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class SigarProfilerTest {

	@Test
	void sigarGivesRealFigures() {
		ZonineSysProfiler profiler = ZonineSysProfiler.getInstance();
		assertTrue(profiler.init());

		JSONObject cpu = profiler.showCpuInfo();
		assertTrue(cpu.containsKey("occupy-1") && cpu.getDoubleValue("idle-1") >= 0);

		JSONObject mem = profiler.showMemInfo();
		assertTrue(mem.getLongValue("sigarTotal") > mem.getLongValue("sigarFree"));
		double percent = mem.getDoubleValue("usedMem") / mem.getDoubleValue("maxMem") * 100;
		// occupyPercent is usedMem / maxMem × 100; for example 512 of 2048 gives 25.
		assertEquals(percent, mem.getDoubleValue("occupyPercent"), 0.001);

		assertTrue(profiler.showGcInfo().containsKey("ygcCount"));
		assertFalse(profiler.showNetInfo().getString("hwaddr").isEmpty());
		JSONObject disk = profiler.doDiskMonitor();
		assertFalse(disk.getJSONArray("diskInfos").isEmpty());
		assertTrue(disk.getLongValue("total") > 0);
		profiler.readSysDiskStatInfo();
		// readSysDiskStatInfo fills totalReadBytes and totalWriteBytes into the disk object
		// returned earlier.
		assertTrue(disk.getLongValue("totalReadBytes") > 0 && disk.getLongValue("totalWriteBytes") > 0);

		profiler.close();
		// After close showCpuInfo returns an empty object.
		assertTrue(profiler.showCpuInfo().isEmpty());
	}
}
