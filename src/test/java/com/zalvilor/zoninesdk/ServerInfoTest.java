/*
 * Checks when server info reaches the collector as a dataType 7 report and how ServerInfo flags
 * convert to and from JSON. The report is held until the profiler's network analysis supplies the
 * MAC address, is sent for the zone id matching the server id from init, and carries the merge
 * servers added before it.
 */
package com.zalvilor.zoninesdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zalvilor.zoninesdk.profier.ZonineProfilerAnalyzer;
import com.zalvilor.zoninesdk.util.ServerInfo;

import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class ServerInfoTest {

	@Test
	void serverInfoOfThisZoneIsSentOnceTheMacIsSeen() throws Exception {
		ZonineSDK sdk = ZonineSDK.getInstance();
		try (Collector collector = new Collector()) {
			assertTrue(collector.initSdk());
			sdk.addMergeServers(Arrays.asList("s2", "s3"));
			sdk.reportServerInfo(new ServerInfo().setZoneID("s1").setZoneName("zone1").setOpen(1));
			Predicate<String> serverData = b -> b.contains("\"dataType\":7");
			// Nothing is sent within a second of reportServerInfo while no net analysis has run.
			assertNull(collector.await(serverData, 1));

			// Running the net analysis here supplies hwaddr, and the held server info then goes
			// out with the same value.
			String mac = ZonineProfilerAnalyzer.getInstance().doNetAnalyze().getString("hwaddr");
			JSONObject value = Collector.value(collector.await(serverData, 5));
			assertEquals(mac, value.getString("hwaddr"));
			assertEquals(Arrays.asList("s2", "s3"), value.getJSONArray("serverList").toJavaList(String.class));
			assertEquals("zone1", value.getJSONObject("serverInfo").getString("zoneName"));

			sdk.reportServerInfo(new ServerInfo().setZoneID("other"));
			Thread.sleep(500);
			// Info for zone "other" sent nothing, so there is still only one dataType 7 body.
			assertEquals(1, collector.bodies.stream().filter(serverData).count());

			sdk.setReportJson(false);
			sdk.reportServerInfo(new ServerInfo().setZoneID("s1").setHost("h1").setNewZone(1));
			// In text form the MAC follows the ids and a time field, then the merge servers joined
			// by commas, then the ServerInfo fields, with unset numbers as -1 and unset strings as
			// null.
			assertNotNull(collector.await(b -> b.startsWith("7|Hardware2SvrData|g1|a1|s1|")
					&& b.endsWith("|" + mac + "|s2,s3|true,0,-1,h1,s1,-1,null,null,false,false,false"), 5));
			sdk.close();
		}
	}

	@Test
	void flagsRoundTripAsBooleans() {
		// toJson writes huidu 1 as true and welcome 2 as false, and leaves out open and
		// createTime, which are unset.
		ServerInfo info = new ServerInfo().setZoneID("s1").setHuidu(1).setNewZone(0).setWelcome(2).setZoneType(3);
		JSONObject json = info.toJson();
		assertEquals(Boolean.TRUE, json.get("huidu"));
		assertEquals(Boolean.FALSE, json.get("welcome"));
		assertFalse(json.containsKey("open") || json.containsKey("createTime"));
		// fromJson turns the booleans back into 1 or 0, so welcome 2 comes back as 0 and the
		// left-out open as -1.
		ServerInfo back = ServerInfo.fromJson(info.toJSONString());
		assertEquals(1, back.getHuidu());
		assertEquals(0, back.getNewZone());
		assertEquals(0, back.getWelcome());
		assertEquals(-1, back.getOpen());
		assertEquals(3, back.getZoneType());
		assertEquals("s1", back.getZoneID());
	}
}
