/*
 * Calls OpDataType.reportData directly for the current and the next minute in text form, instead
 * of waiting for the minute change, and checks the lines sent. Online users are summed and carried
 * into the next minute, a negative gift value does not lower the gift count, and a recharge gift
 * also puts its account under recharge_user.
 */
package com.zalvilor.zoninesdk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvilor.zoninesdk.datamanager.OpDataType;


import org.junit.jupiter.api.Test;

class OpDataRulesTest {

	@Test
	void minuteDataRulesInTextForm() throws Exception {
		ZonineSDK sdk = ZonineSDK.getInstance();
		try (Collector collector = new Collector()) {
			sdk.setReportJson(false);
			assertTrue(collector.initSdk());
			Collector.awaitEarlyInMinute();
			String minute = ZonineUtil.formatMinuteNow();
			// next is the following minute in the same yyyy-MM-dd HH:mm form as minute.
			String next = ZonineUtil.formatTime(ZonineUtil.getMillisecond() + 60000, "yyyy-MM-dd HH:mm");
			sdk.opDataReport(OpDataType.ONLINE_USER, "u1", 5);
			sdk.opDataReport(OpDataType.ONLINE_USER, "u2", -2);
			sdk.opDataReport(OpDataType.RECHARGE_GIFT, "u3", 7);
			sdk.opDataReport(OpDataType.RECHARGE_GIFT, "u3", -4);
			sdk.opDataReport(OpDataType.NEW_USER, "u4", -1);
			sdk.opDataReport(OpDataType.RECHARGE_USER, "u5", 1);
			for (OpDataType type : OpDataType.values()) {
				type.reportData(minute, next, 100);
			}
			// online_user is carried into the next minute
			OpDataType.ONLINE_USER.reportData(next, "later", 100);

			String head = "3|ServerOperationData|g1|a1|s1|";
			// 5 + (-2) = 3; count types use flag 0 followed by the number.
			assertNotNull(collector.await((head + minute + ":59|online_user|0|3")::equals, 5));
			// Only 7 is sent: the later -4 does not lower the gift count.
			assertNotNull(collector.await((head + minute + ":59|recharge_gift|0|7")::equals, 5));
			// User types use flag 1 and list ids; u3, who reported a gift, appears under
			// recharge_user.
			assertNotNull(collector.await((head + minute + ":59|recharge_user|1|u3")::equals, 5));
			// For the next minute online_user still sends 3, the count taken over from the minute
			// before.
			assertNotNull(collector.await((head + next + ":59|online_user|0|3")::equals, 5));
			// u4, whose NEW_USER value was -1, and u5, reported straight to RECHARGE_USER, appear
			// in no body.
			assertFalse(collector.bodies.stream().anyMatch(b -> b.contains("u4") || b.contains("u5")));
			sdk.close();
		}
	}
}
