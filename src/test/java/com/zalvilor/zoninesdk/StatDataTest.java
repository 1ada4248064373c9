/*
 * Checks that stat values gathered under one key are sent as one report once 100 are waiting, and
 * that fewer wait for the minute change. Both tests share the SDK started by SdkTestBase and
 * switch the report form themselves.
 */
package com.zalvilor.zoninesdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

class StatDataTest extends SdkTestBase {

	/**
	 * Builds one stat value with a name, a number and a fixed ts of "t".
	 */
	private static String stat(String name, int value) {
		return "{\"name\":\"" + name + "\",\"value\":" + value + ",\"ts\":\"t\"}";
	}

	@Test
	void hundredWaitingValuesAreSentAtOnce() throws Exception {
		sdk.setReportJson(true);
		// Staying early in the minute keeps the minute change from sending the 99 values on its
		// own.
		Collector.awaitEarlyInMinute();
		for (int i = 0; i < 99; i++) {
			sdk.statDataReport("login", stat("p" + i, i));
		}
		// 99 waiting values send nothing within 3 s.
		assertNull(collector.await(b -> b.contains("\"key\":\"stat\""), 3));
		// The 100th value triggers the send; dataArray groups the values by key, here 100 under
		// "login".
		sdk.statDataReport("login", stat("p99", 99));
		String body = collector.await(b -> b.contains("\"key\":\"stat\""), 5);
		assertNotNull(body);
		JSONArray dataArray = Collector.value(body).getJSONArray("dataArray");
		assertEquals("login", dataArray.getJSONObject(0).getString("key"));
		assertEquals(100, dataArray.getJSONObject(0).getJSONArray("data").size());
	}

	@Test
	void fewerValuesWaitForTheMinuteChange() throws Exception {
		sdk.setReportJson(false);
		String minute = ZonineUtil.formatMinuteNow();
		sdk.statDataReport("online", stat("n1", 5));
		// Waits up to 65 s for the minute change; the time field, index 5 after splitting on "|",
		// lies in a later minute than the one the value was reported in.
		String body = collector.await(b -> b.startsWith("5|ServerStatisticData|g1|a1|s1|"), 65);
		assertNotNull(body);
		// The text form ends with the key, then name,value,ts.
		assertTrue(body.endsWith("|online|n1,5,t"), body);
		assertFalse(body.split("\\|")[5].startsWith(minute), body);
	}
}
