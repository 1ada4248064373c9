/*
 * Unit checks of helpers: parsing a CPU states line and adding two of them, choosing a network
 * interface's stats, the row behavior of ConcurrentHashTable, and the time format helpers.
 */
package com.zalvilor.zoninesdk.profier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;
import com.zalvilor.zoninesdk.ZonineUtil;
import com.zalvilor.zoninesdk.profier.ZonineProfilerAnalyzer.CpuInfo;
import com.zalvilor.zoninesdk.profier.filter.ZonineNetBaseFilter;
import com.zalvilor.zoninesdk.util.ConcurrentHashTable;

import org.junit.jupiter.api.Test;

class HelpersTest {

	@Test
	void cpuStatesLineIsParsedAndAdded() {
		// A tab in place of a space between parts still parses.
		CpuInfo info = CpuInfo.valueOf("CPU states: 1.5% user, 2.0% system, 0.0% nice,\t0.5% wait, 96.0% idle");
		assertEquals(1.5f, info.user);
		assertEquals(2.0f, info.system);
		assertEquals(0.5f, info.wait);
		assertEquals(96.0f, info.idle);
		// add sums field by field into the receiver and returns it: user 1.5 + 1.0 = 2.5, nice 0 +
		// 2.0 = 2.0, idle 96 + 96 = 192.
		assertSame(info, info.add(CpuInfo.valueOf("CPU states: 1.0% user, 1.0% system, 2.0% nice, 0.0% wait, 96.0% idle")));
		assertEquals(2.5f, info.user);
		assertEquals(2.0f, info.nice);
		assertEquals(192.0f, info.idle);
	}

	@Test
	void netFilterTakesTheFirstEthWithStatsElseLoopback() {
		ZonineNetBaseFilter filter = new ZonineNetBaseFilter();
		// The first netStat-eth entry with a non-empty value wins, so eth0's empty string is
		// passed over for eth1.
		assertEquals("eth1-stat", filter.doNetFilter(
				JSONObject.parseObject("{\"netStat-eth0\":\"\",\"netStat-eth1\":\"eth1-stat\",\"netStat-lo\":\"lo-stat\"}")));
		// With no usable eth entry the loopback entry is taken, whether it is named lo or lo0.
		assertEquals("lo-stat", filter.doNetFilter(JSONObject.parseObject("{\"netStat-eth0\":\"\",\"netStat-lo\":\"lo-stat\"}")));
		assertEquals("lo0-stat", filter.doNetFilter(JSONObject.parseObject("{\"netStat-lo0\":\"lo0-stat\"}")));
	}

	@Test
	void concurrentHashTableGivesEachRowItsOwnMap() {
		Table<String, String, Integer> table = ConcurrentHashTable.create();
		table.put("12:00", "a", 1);
		table.put("12:01", "a", 2);
		// Removing the only cell of a row drops the row, while other rows keep their values.
		table.remove("12:00", "a");
		assertEquals(Integer.valueOf(2), table.get("12:01", "a"));
		assertTrue(!table.containsRow("12:00"));
		// A null value is refused with NullPointerException.
		assertThrows(NullPointerException.class, () -> table.put("12:01", "b", null));
	}

	@Test
	void timeFormats() {
		// formatNowTime is yyyy-MM-dd HH:mm:ss, formatMinuteNow its minute prefix and
		// formatDateNow its date prefix.
		assertTrue(ZonineUtil.formatNowTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(ZonineUtil.formatNowTime().startsWith(ZonineUtil.formatMinuteNow()));
		assertTrue(ZonineUtil.formatMinuteNow().startsWith(ZonineUtil.formatDateNow()));
	}
}
