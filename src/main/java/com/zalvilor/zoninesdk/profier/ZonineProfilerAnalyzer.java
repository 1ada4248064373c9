/*
 * Samples network, CPU, memory and GC figures from the system profiler singleton on a daemon
 * thread, reshapes each sample into a small JSON record and sends it through the SDK's
 * single-monitor report. It then hands the raw CPU, memory and network objects to the hardware
 * monitor. init must succeed on the profiler before the thread starts, and close stops the loop
 * before shutting the monitor and profiler down. Network analysis also drives an hourly
 * server-data report carrying the hardware address, the merge servers and the last ServerInfo
 * given, sent as delimited text or JSON depending on the SDK setting.
 */
package com.zalvilor.zoninesdk.profier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvilor.zoninesdk.ReportClient;
import com.zalvilor.zoninesdk.ZonineLog;
import com.zalvilor.zoninesdk.ZonineSDK;
import com.zalvilor.zoninesdk.ZonineUtil;
import com.zalvilor.zoninesdk.datamanager.DataType;
import com.zalvilor.zoninesdk.profier.filter.ZonineNetBaseFilter;
import com.zalvilor.zoninesdk.profier.filter.ZonineNetFilter;
import com.zalvilor.zoninesdk.util.ServerInfo;

import java.text.DecimalFormat;
import java.util.List;
import java.util.StringJoiner;

public class ZonineProfilerAnalyzer implements Runnable {
	/**
	 * Volatile so a close() from another thread is seen by the run loop; it also keeps repeated
	 * init calls from starting a second thread.
	 */
	protected volatile boolean running;
	private long periodTime = ZonineUtil.MINUTE_MILLI_SECONDS;
	private long lastAnalyzeTime = 0;

	/**
	 * The hardware monitor's tryLock is called at most once per five minutes.
	 */
	private long tryLockPeriod = 5 * ZonineUtil.MINUTE_MILLI_SECONDS;
	private long lastTryLockTime = 0;

	static DecimalFormat decimalFormat = new DecimalFormat("0.000");

	/**
	 * Last cumulative byte counters; zero means no sample has been taken yet.
	 */
	private long last_txBytes = 0L;
	private long last_rxBytes = 0L;
	/**
	 * Stays zero until the first hourly address report, and reportServerData sends nothing while
	 * it is zero.
	 */
	private long lastReporthdwareAddrTime;
	private String macAddr;
	private ServerInfo serverInfo;

	private JSONObject netInfo = new JSONObject();
	private JSONObject cpuInfo = new JSONObject();
	private JSONObject memInfo = new JSONObject();
	private JSONObject gcInfo = new JSONObject();

	private ZonineNetFilter netFilter = null;

	private static ZonineProfilerAnalyzer instance;

	public static ZonineProfilerAnalyzer getInstance() {
		if (instance == null) {
			instance = new ZonineProfilerAnalyzer();
		}
		return instance;
	}

	private ZonineProfilerAnalyzer() {

	}

	/**
	 * Returns false without starting anything if the profiler fails to initialise; each successful
	 * call replaces the net filter and re-initialises the hardware monitor.
	 */
	public boolean init() {
		if (!ZonineOSHISysProfiler.getInstance().init()) {
			return false;
		}

		lastTryLockTime = ZonineUtil.getMillisecond();
		netFilter = new ZonineNetBaseFilter();

		ZonineHardwareMonitor.getInstance().init();

		if (!running) {
			running = true;
			// The first analysis runs one full period after init, not at once.
			lastAnalyzeTime = lastTryLockTime;

			Thread thread = new Thread(this);
			thread.setName("ZonineProfiler");
			thread.setDaemon(true);
			thread.start();
		}

		ZonineLog.logPrintln("zonine profiler analyzer init success");

		return true;
	}

	public void close() {
		try {
			if (!running) {
				return;
			}
			running = false;

			// The loop sleeps at most 100 ms per pass, so this pause gives it a chance to exit
			// before the monitor and profiler are closed.
			ZonineUtil.osSleep(1000);

			ZonineHardwareMonitor.getInstance().close();
			ZonineOSHISysProfiler.getInstance().close();
		} catch (Exception e) {
			ZonineUtil.catchException(e);
		}
	}

	@Override
	public void run() {
		ZonineLog.logPrintln("zonine profiler analyzer running");
		while (running) {
			try {
				long currTime = ZonineUtil.getMillisecond();

				// Example: started at t=0 with a 60000 ms period, the pass at 59900 sleeps and the
				// pass at 60000 analyses; the loop sleeps only on passes without an analysis.
				if (currTime - lastAnalyzeTime >= periodTime) {
					lastAnalyzeTime = currTime;
					profilerAnalyze();
				} else {
					ZonineUtil.osSleep(100);
				}

				if (currTime - lastTryLockTime >= tryLockPeriod) {
					lastTryLockTime = currTime;
					ZonineHardwareMonitor.getInstance().tryLock();
				}
			} catch (Exception e) {
				ZonineUtil.catchException(e);
			}
		}

		ZonineLog.logPrintln("zonine profiler analyzer closed");
	}

	private void profilerAnalyze() {
		// Any of these may be null when a step fails or its data is missing; the GC result is not
		// passed to the monitor.
		JSONObject netInfo = doNetAnalyze();
		JSONObject cpuInfo = doCpuAnalyze();
		JSONObject memInfo = doMemAnalyze();
		doGcAnalyze();

		ZonineHardwareMonitor.getInstance().doHardwareMonitor(cpuInfo, memInfo, netInfo);
	}

	public void reportServerData(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
		reportServerData();
	}

	/**
	 * A ServerInfo given before the first address report is only stored and goes out with the next
	 * hourly report.
	 */
	private void reportServerData() {
		if (lastReporthdwareAddrTime == 0) {
			return;
		}

		if (ZonineSDK.getInstance().isReportJson()) {
			reportServerDataJson();
			return;
		}

		// Text form: header, address, comma-joined merge servers or an empty field, then
		// comma-joined server fields or an empty field.
		StringJoiner sj = ZonineUtil.createZonineLogHeader(DataType.HDWARE_SERVER_DATA, "Hardware2SvrData",
				ZonineUtil.formatNowTime());
		sj.add(macAddr);

		List<String> mergeServerList = ZonineSDK.getInstance().getMergeServers();
		if (ZonineUtil.isEmpty(mergeServerList)) {
			sj.add("");
		} else {
			StringJoiner joiner = new StringJoiner(",");
			mergeServerList.stream().forEach(e -> joiner.add(e));
			sj.add(joiner.toString());
		}

		if (serverInfo == null) {
			sj.add("");
		} else {
			StringJoiner joiner = new StringJoiner(",");
			// Integer flags are written as true only when equal to 1.
			joiner.add(String.valueOf(serverInfo.getNewZone() == 1));
			joiner.add(String.valueOf(serverInfo.getCreateTime()));
			joiner.add(String.valueOf(serverInfo.getNowState()));
			joiner.add(serverInfo.getHost());
			joiner.add(serverInfo.getZoneID());
			joiner.add(String.valueOf(serverInfo.getZoneType()));
			joiner.add(serverInfo.getWebHost());
			joiner.add(serverInfo.getZoneName());
			joiner.add(String.valueOf(serverInfo.getHuidu() == 1));
			joiner.add(String.valueOf(serverInfo.getWelcome() == 1));
			joiner.add(String.valueOf(serverInfo.getOpen() == 1));

			sj.add(joiner.toString());
		}

		ReportClient.getInstance().monitorReport(sj.toString());
	}

	/**
	 * Unlike the text form, absent merge servers or ServerInfo drop the key instead of sending an
	 * empty field.
	 */
	private void reportServerDataJson() {
		JSONObject obj = new JSONObject();
		obj.put("hwaddr", macAddr);

		List<String> mergeServerList = ZonineSDK.getInstance().getMergeServers();
		if (!ZonineUtil.isEmpty(mergeServerList)) {
			JSONArray arr = new JSONArray();
			arr.addAll(mergeServerList);
			obj.put("serverList", arr);
		}

		if (serverInfo != null) {
			obj.put("serverInfo", serverInfo.toJson());
		}

		ZonineSDK.getInstance().hdwareServerDataReport(obj.toJSONString());
	}

	public JSONObject doNetAnalyze() {
		try {
			JSONObject jsonObject = ZonineOSHISysProfiler.getInstance().showNetInfo();

			if (jsonObject == null || !jsonObject.containsKey("TxBytes") || !jsonObject.containsKey("RxBytes")) {
				return null;
			}

			long txBytes = jsonObject.getLong("TxBytes");
			long rxBytes = jsonObject.getLong("RxBytes");

			// On the first sample the last values are 0, so 0 KB is reported; later, e.g. last
			// 10240000 and now 10752000, the increase is 512000 bytes, reported as 500 KB, with
			// the cast dropping any fraction.
			long txBytesInc = last_txBytes;
			long rxBytesInc = last_rxBytes;

			if (last_txBytes > 0L) { // 记录上一个时间点的byte数据值,第一次为0不做计算
				txBytesInc = txBytes - last_txBytes;
				rxBytesInc = rxBytes - last_rxBytes;
			}

			netInfo.clear();
			netInfo.put("ts", ZonineUtil.formatNowTime());
			netInfo.put("网络发送流量(KB)", (long) (txBytesInc / 1024.0));
			netInfo.put("网络接收流量(KB)", (long) (rxBytesInc / 1024.0));
			last_txBytes = txBytes;
			last_rxBytes = rxBytes;

			ZonineSDK.getInstance().singleMonitorReport("zonineNet", netInfo.toJSONString());

			// The address is read only when a server id is set; because the last report time
			// starts at 0, the first sample with an address reports at once, and the time is
			// stored before the call so its zero check passes.
			if (!ZonineUtil.isEmptyString(ZonineSDK.getInstance().getServerId())) {
				// 每小时上报一次mac信息
				macAddr = jsonObject.getString("hwaddr");
				long now = ZonineUtil.getMillisecond();
				if (!ZonineUtil.isEmptyString(macAddr) && (now - lastReporthdwareAddrTime) > ZonineUtil.HOUR_MILLI_SECONDS) {
					lastReporthdwareAddrTime = now;
					reportServerData();
				}
			}

			// Returns the profiler's raw object, not the reshaped netInfo.
			return jsonObject;
		} catch (Exception e) {
			ZonineUtil.catchException(e);
		}

		return null;
	}

	public JSONObject doCpuAnalyze() {
		try {
			JSONObject jsonObject = ZonineOSHISysProfiler.getInstance().showCpuInfo();

			if (jsonObject == null || jsonObject.size() <= 0) {
				return null;
			}

			cpuInfo.clear();
			double total = 0.0;
			int cpuCount = 0;
			// Cores are read as occupy-1, occupy-2, ... and the loop stops at the first missing
			// index; the average below divides by the number of cores read.
			for (int i = 1; i <= jsonObject.size(); i++) {
				String cpuIndex = "occupy-" + i;
				if (!jsonObject.containsKey(cpuIndex)) {
					break;
				}

				double used = jsonObject.getDouble(cpuIndex);
				total += used;
				cpuCount++;
				cpuInfo.put("cpu-" + i, decimalFormat.format(used));
			}
			// With no cores read, total is 0, so the average is 0.000; e.g. occupy-1 20.0 and
			// occupy-2 40.0 give an average of 30.000 and a system figure of 60.000, the sum over
			// cores.
			if (cpuCount > 0) {
				cpuInfo.put("平均占用时间", decimalFormat.format(total / cpuCount));
			} else {
				cpuInfo.put("平均占用时间", decimalFormat.format(total));
			}
			cpuInfo.put("系统占用时间", decimalFormat.format(total));
			// Counts active threads in the profiler thread's own group.
			cpuInfo.put("总线程数", Thread.currentThread().getThreadGroup().activeCount());
			cpuInfo.put("ts", ZonineUtil.formatNowTime());

			ZonineSDK.getInstance().singleMonitorReport("zonineCpu", cpuInfo.toJSONString());

			return jsonObject;
		} catch (Exception e) {
			ZonineUtil.catchException(e);
		}

		return null;
	}

	public JSONObject doMemAnalyze() {
		try {
			JSONObject jsonObject = ZonineOSHISysProfiler.getInstance().showMemInfo();

			if (jsonObject == null || jsonObject.size() <= 0) {
				return null;
			}

			memInfo.clear();
			// Each raw value is divided by 1024 once, e.g. 2097152 becomes 2048.000; a missing key
			// reads as 0, and the occupy percentage is only formatted.
			memInfo.put("maxMem(MB)", decimalFormat.format(jsonObject.getDoubleValue("maxMem") / 1024));
			memInfo.put("usedMem(MB)", decimalFormat.format(jsonObject.getDoubleValue("usedMem") / 1024));
			memInfo.put("totalMem(MB)", decimalFormat.format(jsonObject.getDoubleValue("totalMem") / 1024));
			memInfo.put("freeMem(MB)", decimalFormat.format(jsonObject.getDoubleValue("freeMem") / 1024));
			memInfo.put("occupy(%)", decimalFormat.format(jsonObject.getDoubleValue("occupyPercent")));
			memInfo.put("ts", ZonineUtil.formatNowTime());

			ZonineSDK.getInstance().singleMonitorReport("zonineMem", memInfo.toJSONString());

			return jsonObject;
		} catch (Exception e) {
			ZonineUtil.catchException(e);
		}

		return null;
	}

	public void doGcAnalyze() {
		try {
			JSONObject jsonObject = ZonineOSHISysProfiler.getInstance().showGcInfo();

			if (jsonObject == null || jsonObject.size() <= 0) {
				return;
			}

			// Each value must be stored as a Long; a missing key or another number type makes the
			// cast throw, and the catch below skips the GC report.
			long ygcCount = (long) jsonObject.get("ygcCount");
			long ygcTime = (long) jsonObject.get("ygcTime");
			long fgcCount = (long) jsonObject.get("fgcCount");
			long fgcTime = (long) jsonObject.get("fgcTime");

			gcInfo.clear();
			gcInfo.put("young gc 次数", ygcCount);
			gcInfo.put("full gc 次数", fgcCount);
			gcInfo.put("young gc 时间", ygcTime);
			gcInfo.put("full gc 时间", fgcTime);
			gcInfo.put("ts", ZonineUtil.formatNowTime());

			ZonineSDK.getInstance().singleMonitorReport("zonineGc", gcInfo.toJSONString());
		} catch (Exception e) {
			ZonineUtil.catchException(e);
		}
	}

	/**
	 * Null until init has run.
	 */
	public ZonineNetFilter getNetFilter() {
		return netFilter;
	}

	public void setNetFilter(ZonineNetFilter netFilter) {
		this.netFilter = netFilter;
	}

	/**
	 * Holds CPU state percentages parsed from a single "CPU states:" text line.
	 */
	public static class CpuInfo {
		float user;
		float system;
		float nice;
		float wait;
		float idle;

		public static CpuInfo valueOf(String cpuLine) {
			ZonineLog.logPrintln(cpuLine);
			// Spaces and tabs are removed before splitting on commas, so "CPU states: 1.5% user,
			// ..." gives "CPUstates:1.5%user", which parses to 1.5. Fields must come in the order
			// user, system, nice, wait, idle; fewer than five fields or a non-numeric value makes
			// this throw.
			String[] cpuStrs = cpuLine.replaceAll(" ", "").replaceAll("\t", "").split(",");

			CpuInfo cpuInfo = new CpuInfo();
			cpuInfo.user = Float.parseFloat(cpuStrs[0].replace("CPUstates:", "").replace("%user", ""));
			cpuInfo.system = Float.parseFloat(cpuStrs[1].replace("%system", ""));
			cpuInfo.nice = Float.parseFloat(cpuStrs[2].replace("%nice", ""));
			cpuInfo.wait = Float.parseFloat(cpuStrs[3].replace("%wait", ""));
			cpuInfo.idle = Float.parseFloat(cpuStrs[4].replace("%idle", ""));
			return cpuInfo;
		}

		/**
		 * Adds the argument's values into this instance and returns it so calls can be chained;
		 * the argument is left unchanged.
		 */
		public CpuInfo add(CpuInfo info) {
			this.user += info.user;
			this.system += info.system;
			this.nice += info.nice;
			this.wait += info.wait;
			this.idle += info.idle;
			return this;
		}
	}
}
