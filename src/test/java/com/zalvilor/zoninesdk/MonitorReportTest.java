/*
 * Checks that single and global monitor reports reach a loopback collector through the shared SDK
 * that SdkTestBase starts, first as JSON bodies and then as pipe-separated text. The JSON form
 * carries the ids from init, a dataType of 1 or 2, and the report string unchanged under "value";
 * the text form flattens the report's JSON into fixed fields.
 */
package com.zalvilor.zoninesdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class MonitorReportTest extends SdkTestBase {

	@Test
	void monitorReportsReachTheCollectorInBothForms() throws Exception {
		sdk.setReportJson(true);
		assertTrue(sdk.singleMonitorReport("rooms", "{\"ts\":\"t1\",\"count\":3}"));
		assertTrue(sdk.globalMonitorReport("rank", "{\"ts\":\"t1\",\"data\":[]}"));
		JSONObject single = JSONObject.parseObject(collector.await(b -> b.contains("\"key\":\"rooms\""), 5));
		assertEquals("g1", single.getString("gameId"));
		assertEquals("a1", single.getString("areaId"));
		assertEquals("s1", single.getString("serverId"));
		assertEquals(1, single.getIntValue("dataType"));
		assertEquals("{\"ts\":\"t1\",\"count\":3}", single.getString("value"));
		JSONObject global = JSONObject.parseObject(collector.await(b -> b.contains("\"key\":\"rank\""), 5));
		assertEquals(2, global.getIntValue("dataType"));

		sdk.setReportJson(false);
		assertTrue(sdk.singleMonitorReport("rooms", "{\"ts\":\"t2\",\"count\":3}"));
		assertTrue(sdk.singleMonitorReport("pie",
				"{\"ts\":\"t2\",\"outer\":1,\"pieData\":[{\"name\":\"a\",\"inner\":3},{\"name\":\"b\",\"inner\":4}]}"));
		assertTrue(sdk.globalMonitorReport("rank",
				"{\"ts\":\"t2\",\"data\":[{\"rkey\":\"r\",\"count\":2,\"name\":\"n\"},{\"rkey\":\"q\",\"name\":\"m\"}]}"));
		// A plain report becomes key|0|oShowName,iShowName and then each other field as
		// name,value, with ts placed in the header.
		assertNotNull(collector.await("1|ServerMonitorData|g1|a1|s1|t2|rooms|0|oShowName,iShowName|count,3"::equals, 5));
		// A pieData array sets the flag to 1, names the outer and inner fields in the header, and
		// gives each element as name,inner joined by ";".
		assertNotNull(collector.await("1|ServerMonitorData|g1|a1|s1|t2|pie|1|outer,inner|a,3;b,4"::equals, 5));
		// Global data lists each element as rkey,count,name; an element without a count gets 0, as
		// in "q,0,m".
		assertNotNull(collector.await("2|GlobalMonitorData|g1|a1|s1|t2|rank|r,2,n;q,0,m"::equals, 5));
	}

	@Test
	void textMentioningPieDataIsPlainData() throws Exception {
		sdk.setReportJson(false);
		// Only a pieData key triggers the pie form; a value that merely contains the word stays a
		// plain field.
		assertTrue(sdk.singleMonitorReport("note", "{\"ts\":\"t3\",\"text\":\"see pieData\"}"));
		assertNotNull(collector.await("1|ServerMonitorData|g1|a1|s1|t3|note|0|oShowName,iShowName|text,see pieData"::equals, 5));
	}
}
