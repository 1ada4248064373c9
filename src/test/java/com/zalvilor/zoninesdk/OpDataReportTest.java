/*
 * Feeds one minute's operational data through the SDK and waits for the minute change, when each
 * type goes to the collector as its own JSON report keyed server:op:<type>. Count types are summed
 * for the minute, user types collect account ids, and recharge amounts also yield a recharge_user
 * set.
 */
package com.zalvilor.zoninesdk;

import static com.zalvilor.zoninesdk.Collector.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvilor.zoninesdk.datamanager.OpDataType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class OpDataReportTest {

	@Test
	void minuteChangeSendsTheMinutesOperationalData() throws Exception {
		ZonineSDK sdk = ZonineSDK.getInstance();
		try (Collector collector = new Collector()) {
			assertTrue(collector.initSdk());
			// Starting at most 45 s into the minute keeps all seven reports in one minute, so one
			// send holds them all.
			Collector.awaitEarlyInMinute();
			sdk.opDataReport(OpDataType.NEW_USER, "u1", 1);
			sdk.opDataReport(OpDataType.ACTIVE_USER, "u1", 1);
			sdk.opDataReport(OpDataType.ACTIVE_USER, "u2", 1);
			sdk.opDataReport(OpDataType.RECHARGE_AMOUNT, "u1", 30);
			sdk.opDataReport(OpDataType.RECHARGE_AMOUNT, "u2", 20);
			sdk.opDataReport(OpDataType.ONLINE_USER, "u1", 5);
			sdk.opDataReport(OpDataType.ONLINE_USER, "u2", -2);

			// Waits up to 65 s because nothing is sent before the minute ends; ts then carries
			// second 59 of the reported minute.
			String online = collector.await(b -> b.contains("server:op:online_user"), 65);
			assertNotNull(online);
			// Online users sum 5 + (-2) = 3; recharge amounts sum 30 + 20 = 50.
			assertEquals(3, value(online).getLongValue("count"));
			assertTrue(value(online).getString("ts").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:59"));
			assertEquals(50, value(collector.await(b -> b.contains("server:op:recharge_amount"), 1)).getLongValue("count"));
			assertEquals(new HashSet<>(Arrays.asList("u1")), puids(collector, "new_user"));
			assertEquals(new HashSet<>(Arrays.asList("u1", "u2")), puids(collector, "active_user"));
			assertEquals(new HashSet<>(Arrays.asList("u1", "u2")), puids(collector, "recharge_user"));
			sdk.close();
		}
	}

	private static Set<String> puids(Collector collector, String type) {
		Set<String> puids = new HashSet<>();
		for (String body : collector.bodies) {
			// The closing quote keeps a type name from also matching a longer key that begins with
			// it.
			if (body.contains("server:op:" + type + "\"")) {
				puids.addAll(value(body).getJSONArray("puids").toJavaList(String.class));
			}
		}
		return puids;
	}
}
