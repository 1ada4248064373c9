/*
 * Buffers operational counts and account ids in per-minute buckets and sends them from a
 * background daemon thread through ReportClient. Callers record through reportOpData and
 * reportStatData after init. The loop in run wakes every two seconds, flushes stat values, and
 * lets each OpDataType pick its report path: account batches, minute totals or the carried-over
 * online count. On a minute change it then drops the previous minute's bucket. The table, the stat
 * map and lastMinute are shared between caller threads and the report thread, and the OpDataType
 * constants call back into this singleton.
 */
package com.zalvilor.zoninesdk.datamanager;

import com.google.common.collect.Table;
import com.zalvilor.zoninesdk.ReportClient;
import com.zalvilor.zoninesdk.ZonineLog;
import com.zalvilor.zoninesdk.ZonineUtil;
import com.zalvilor.zoninesdk.util.ConcurrentHashTable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.ConcurrentHashSet;

public class DataManager implements Runnable {

	/**
	 * Rows are minute keys in yyyy-MM-dd HH:mm form and columns are data types; each cell
	 * accumulates one minute of one type.
	 */
	protected Table<String, OpDataType, ReportOpData> opDataTable;

	/**
	 * Maps each stat key to its distinct values not yet sent; values are removed from these sets
	 * once sent.
	 */
	private Map<String, Set<String>> statDataMap;

	protected volatile boolean running;

	private long lastReportTime = 0l;
	private String lastMinute;

	private volatile boolean initOk;
	
	private static DataManager instance;
	
	/**
	 * Created lazily on the first call; the private constructor leaves this as the only way to
	 * obtain an instance.
	 */
	public static DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}

		return instance;
	}
	
	private DataManager() {
		
	}
	
	/**
	 * Batch threshold: the most account ids sent per tick within a minute, and the number of
	 * pending stat values that triggers a send.
	 */
	static final int puidCount = 100;
	
	//收集数据的时间间隔，毫秒
	static final long periodTime = 2 * 1000l;
	
	/**
	 * A second call while the loop runs is ignored; after close it builds a new table and map.
	 * initOk is set last, so reports are accepted only once the buckets exist.
	 */
	public void init(String gameId, String areaId) {
		if (running) {
			return;
		}
		
		opDataTable = ConcurrentHashTable.create();
		statDataMap = new ConcurrentHashMap<>();
		lastMinute = ZonineUtil.formatMinuteNow();
		
		running = true;
		lastReportTime = ZonineUtil.getMillisecond();
		Thread thread = new Thread(this);
		thread.setName("OpDataManager");
		thread.setDaemon(true);
		thread.start();
		initOk = true;
	}
	
	public void close() {
		running = false;
		// Gives the loop, which checks running between ticks and sleeps 100 ms when idle, time to
		// see the flag and exit.
		ZonineUtil.osSleep(1000l);
	}

	public void reportOpData(OpDataType dataType, String puid, long addCount) {
		if (!initOk) {
			return;
		}
		if (addCount == 0l) {
			return;
		}

		// Among the constants only ONLINE_USER accepts negative amounts.
		if (!dataType.isNegtiveEnable() && addCount < 0l) {
			return;
		}

		String key = ZonineUtil.formatMinuteNow();
		
		changeOpDataLocal(key, dataType, puid, addCount);
	}
	
	protected void changeOpDataLocal(String key, OpDataType dataType, String puid, long addCount) {
		try {
			ReportOpData reportData = opDataTable.get(key, dataType);
			// Checked again under the table lock so that two threads creating the same minute and
			// type share one ReportOpData instead of one overwriting the other's counts.
			if (reportData == null) {
				synchronized (opDataTable) {
					reportData = opDataTable.get(key, dataType);
					if (reportData == null) {
						opDataTable.put(key, dataType, new ReportOpData(key, dataType));
						reportData = opDataTable.get(key, dataType);
					}
				}
			}
			
			dataType.add(reportData, puid, addCount);
		} catch (Exception e) {
			// Failures are logged, not thrown, so an Exception here does not reach the caller.
			ZonineUtil.catchException(e);
		}
	}
	
	public void reportStatData(String key, String value) {
		if (!initOk) {
			return;
		}
		
		if (ZonineUtil.isEmptyString(key) || ZonineUtil.isEmptyString(value)) {
			return;
		}
		
		// putIfAbsent returns null when this call inserted the new set, so the inserted set is
		// read back; values are deduplicated per key.
		Set<String> set = statDataMap.putIfAbsent(key, new ConcurrentHashSet<>());
		if (set == null) {
			set = statDataMap.get(key);
		}
		
		set.add(value);
	}

	@Override
	public void run() {
		while (running) {
			try {
				long currTime = ZonineUtil.getMillisecond();
				// Example: with lastReportTime 10,000 and currTime 11,950 the loop only sleeps 100
				// ms; at 12,000 or later the tick reports and restarts the two-second window.
				if (currTime - lastReportTime >= periodTime) {
					lastReportTime = currTime;
					dataReport();
				} else {
					ZonineUtil.osSleep(100);
				}
			} catch (Exception e) {
				ZonineUtil.catchException(e);
			}
		}
	}

	private void dataReport() {
		// statDataReport and each reportData compare this value against lastMinute, so lastMinute
		// may change only after they all run; the cross-minute paths still read the old minute's
		// bucket.
		String minute = ZonineUtil.formatMinuteNow();
		statDataReport(minute);
		
		for (OpDataType dataType : OpDataType.values()) {
			dataType.reportData(lastMinute, minute, puidCount);
		}
		
		if (!minute.equals(lastMinute)) {
			// Removed only after every type has flushed or carried over that minute's bucket.
			clearExpiredData(lastMinute);
			lastMinute = minute;
		}
		
	}

	private void clearExpiredData(String lastMinute) {
		Map<OpDataType, ReportOpData> dataMap = opDataTable.row(lastMinute);
		for (Map.Entry<OpDataType, ReportOpData> entry : dataMap.entrySet()) {
			ZonineLog.debugPrintln("zonine expired cahe data clear, dataType: {}, reportData: {}", 
					entry.getKey(), entry.getValue());
		}
		
		// Removing every type column empties the row for that minute.
		for (OpDataType dataType : OpDataType.values()) {
			opDataTable.remove(lastMinute, dataType);
		}
	}

	private void statDataReport(String minute) {
		if (!minute.equals(lastMinute)) {
			statReportCrossMinute();
			
			return;
		}
		
		// Within the same minute nothing is sent until at least puidCount values are pending
		// across all keys; counting stops once that is reached.
		int total = 0;
		for (Set<String> dataSet : statDataMap.values()) {
			total += dataSet.size();
			if (total >= puidCount) {
				break;
			}
		}
		
		if (total < puidCount) {
			return;
		}
		
		total = 0;
		Map<String, Collection<String>> dataMap = new HashMap<>();
		for (Map.Entry<String, Set<String>> entry : statDataMap.entrySet()) {
			Set<String> dataSet = entry.getValue();
			if (dataSet.isEmpty()) {
				continue;
			}
			
			// The code copies the set, then removes each copied value from the live set, so values
			// added after the copy stay pending for a later send.
			Set<String> valueSet = new HashSet<>(dataSet);
			dataMap.put(entry.getKey(), valueSet);
			total += valueSet.size();
			valueSet.forEach(e -> {
				dataSet.remove(e);
			});
			// Whole key sets are taken, so a batch can pass the threshold: sets of 60 and 70
			// values send 130.
			if (total >= puidCount) {
				break;
			}
		}
		
		ReportClient.getInstance().reportStatData(dataMap);
	}

	/**
	 * At a minute change every pending value is sent whatever the count, and the map is passed
	 * even when empty.
	 */
	private void statReportCrossMinute() {
		Map<String, Collection<String>> dataMap = new HashMap<>();
		for (Map.Entry<String, Set<String>> entry : statDataMap.entrySet()) {
			Set<String> dataSet = entry.getValue();
			if (dataSet.isEmpty()) {
				continue;
			}
			
			Set<String> valueSet = new HashSet<>(dataSet);
			dataMap.put(entry.getKey(), valueSet);
			valueSet.forEach(e -> {
				dataSet.remove(e);
			});
		}
		
		ReportClient.getInstance().reportStatData(dataMap);
	}

	public void reportOnlineUser(OpDataType dataType, String lastMinute, String minute) {
		if (minute.equals(lastMinute)) {
			return;
		}

		ReportOpData reportData = opDataTable.get(lastMinute, dataType);
		if (reportData != null) {
			long count = reportData.getCount().get();
			// Seeds the new minute with the old minute's total so the online count carries
			// forward; amounts already reported in the new minute add to it.
			changeOpDataLocal(minute, dataType, null, count);
			// A key ending in 12:30 becomes one ending in 12:30:59, stamping the value at the last
			// second of that minute.
			String lastMinuteTime = String.format("%s:59", lastMinute);
			ReportClient.getInstance().dataReport(dataType, count, lastMinuteTime);
		}
	}

	/**
	 * 本地化缓存数据汇报接口
	 *
	 * @param key
	 * @param dataType
	 * @param puid
	 * @param addCount
	 * @return
	 */
	public boolean innerReportOpData(String key, OpDataType dataType, String puid, long addCount) {
		// Returns false when no type has a bucket for that minute, for example after
		// clearExpiredData removed it.
		if(opDataTable.containsRow(key)) {
			changeOpDataLocal(key, dataType, puid, addCount);
			return true;
		}else {
			return false;
		}
	}

	public void reportByAccount(OpDataType dataType, String lastMinute, String minute, int puidCount) {
		// A minute change flushes the rest of the previous minute instead of batching the current
		// one.
		if (!minute.equals(lastMinute)) {
			reportOpDataCrossMinute(dataType, lastMinute);
			
			return;
		}
		
		ReportOpData reportData = opDataTable.get(minute, dataType);
		
		if (reportData == null || reportData.getPuidMap().isEmpty()) {
			return;
		}
		Set<String> puidCollection = new HashSet<>();
		// Example: 250 pending ids go out as 100, 100 and 50 on three successive ticks.
		if (reportData.getPuidMap().size() > puidCount) {
			for (String puid : reportData.getPuidMap().keySet()) {
				puidCollection.add(puid);
				if (puidCollection.size() >= puidCount) {
					break;
				}
			}
		} else {
			puidCollection.addAll(reportData.getPuidMap().keySet());
		}

		// Only the sent ids are removed, so ids added while this ran remain for the next batch.
		puidCollection.forEach(e -> {
			reportData.getPuidMap().remove(e);
		});

		String nowMinuteTime = String.format("%s:59", minute);
		ReportClient.getInstance().dataReportByAccount(dataType, puidCollection, nowMinuteTime);
	}

	private void reportOpDataCrossMinute(OpDataType dataType, String lastMinute) {
		ReportOpData reportData = opDataTable.get(lastMinute, dataType);
		if (reportData == null || reportData.getPuidMap().isEmpty()) {
			return;
		}
		// Sends every remaining id of the finished minute, stamped at its last second, then
		// empties the map.
		Set<String> puidSet = new HashSet<>(reportData.getPuidMap().keySet());
		String lastMinuteTime = String.format("%s:59", lastMinute);
		ReportClient.getInstance().dataReportByAccount(dataType, puidSet, lastMinuteTime);
		reportData.getPuidMap().clear();
	}

	public void dataReportByCount(OpDataType dataType, String lastMinute, String minute) {
		// Totals are sent once per minute, after that minute has ended.
		if (minute.equals(lastMinute)) {
			return;
		}
		ReportOpData reportData = opDataTable.get(lastMinute, dataType);
		if (reportData != null) {
			long count = reportData.getCount().get();
			String lastMinuteTime = String.format("%s:59", lastMinute);
			ReportClient.getInstance().dataReport(dataType, count, lastMinuteTime);
		}
	}
}
