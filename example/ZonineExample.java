/*
 * What a game server does with the SDK: init, reports, then close.
 *
 * Run: java -cp "target/classes:$(cat target/classpath.txt)" example/ZonineExample.java http://127.0.0.1:18080/zonine [text]
 */

import com.zalvilor.zoninesdk.ZonineSDK;
import com.zalvilor.zoninesdk.ZonineUtil;
import com.zalvilor.zoninesdk.datamanager.OpDataType;
import com.zalvilor.zoninesdk.profier.HdwareType;
import com.zalvilor.zoninesdk.util.ServerInfo;

import java.util.Arrays;
import java.util.Collections;

/**
 * Expects the collector URL as args[0] and an optional "text" as args[1]; with no argument at all,
 * args[0] throws before init runs.
 */
public class ZonineExample {

	public static void main(String[] args) throws Exception {
		ZonineSDK sdk = ZonineSDK.getInstance();
		// A second argument "text" switches reports from JSON to the pipe-separated text form; any
		// other value leaves the form as it is.
		if (args.length > 1 && "text".equals(args[1])) {
			sdk.setReportJson(false);
		}
		sdk.setHdwareType(HdwareType.GAME_SERVER);
		// init gets a list of one collector URL; on false the program returns before any report is
		// made.
		if (!sdk.init("demo-game", "area-1", "server-1", Collections.singletonList(args[0]))) {
			System.err.println("zonine sdk init failed");
			return;
		}
		sdk.addMergeServers(Arrays.asList("server-2", "server-3"));
		// The zone id matches the server id given to init, since server info is sent only for that
		// zone, as ServerInfoTest shows.
		sdk.reportServerInfo(new ServerInfo().setZoneID("server-1").setZoneName("Server 1").setHost("127.0.0.1")
				.setNewZone(1).setOpen(1).setNowState(2));

		sdk.singleMonitorReport("roomCount", "{\"ts\":\"" + now() + "\",\"rooms\":12,\"players\":40}");
		sdk.globalMonitorReport("crossRank", "{\"ts\":\"" + now() + "\",\"data\":[{\"rkey\":\"r1\",\"count\":3,\"name\":\"arena\"}]}");

		sdk.opDataReport(OpDataType.NEW_USER, "account-1", 1);
		sdk.opDataReport(OpDataType.ACTIVE_USER, "account-1", 1);
		sdk.opDataReport(OpDataType.ACTIVE_USER, "account-2", 1);
		sdk.opDataReport(OpDataType.RECHARGE_AMOUNT, "account-1", 60);
		// ONLINE_USER values add up within the minute, so 2 + (-1) gives 1 online user.
		sdk.opDataReport(OpDataType.ONLINE_USER, "account-1", 2);
		sdk.opDataReport(OpDataType.ONLINE_USER, "account-2", -1);

		sdk.statDataReport("loginTimes", "{\"name\":\"account-1\",\"value\":3,\"ts\":\"" + now() + "\"}");

		// the minute's change sends the operational and stat data; the profiler runs after 60 s
		Thread.sleep(70 * 1000L);
		// close stops the threads init started, after which reports return false.
		sdk.close();
	}

	/**
	 * Gives the current time as yyyy-MM-dd HH:mm:ss for the "ts" fields of the JSON bodies.
	 */
	private static String now() {
		return ZonineUtil.formatNowTime();
	}
}
