/*
 * Turns operational counts, account sets and statistic entries into report records. Each record is
 * either a JSON envelope or a delimited text line, depending on ZonineSDK.isReportJson. init must
 * run first: it stores the game, area and server ids used in every envelope and picks one
 * collector address. JSON records pass through the three-argument monitorReport, which drops them
 * while the SDK is disabled. Text lines go straight to monitorReport(String), which logs each line
 * and queues it for posting when ZonineHttp is enabled.
 */
package com.zalvilor.zoninesdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvilor.zoninesdk.datamanager.DataType;
import com.zalvilor.zoninesdk.datamanager.OpDataType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;

public class ReportClient {
	private String zonineAddr;
	private String gameId;
	private String areaId;
	private String serverId;
	private static ReportClient instance = null;
	public static ReportClient getInstance() {
		if(instance == null) {
			instance = new ReportClient();
		}
		return instance;
	}
	
	private ReportClient() {
		
	}
	
	/**
	 * With an empty address list this still succeeds, but zonineAddr stays null and HTTP is never
	 * started, so reports are only logged.
	 */
	public boolean init(String gameId, String areaId, String serverId, List<String> zonineAddrList) {
		if(ZonineUtil.isEmptyString(gameId)) {
			ZonineLog.errPrintln("zonine sdk http reporter init failed [only local profiler]");
			return false;
		}
		this.gameId = gameId;
		this.areaId = areaId;
		this.serverId = serverId;
		if(!ZonineUtil.isEmpty(zonineAddrList)) {
			try {
				// The seed changes once per second. Example: with 3 addresses, nextInt 7 gives 7 %
				// 3 = 1, the second address.
				Random rand = new Random(ZonineUtil.getMillisecond()/1000);
				int id = Math.abs(rand.nextInt()) % zonineAddrList.size();
				this.zonineAddr = zonineAddrList.get(id);
			} catch (Exception e) {
				// Math.abs(Integer.MIN_VALUE) stays negative, so get can throw; the first address
				// is used in that case.
				this.zonineAddr = zonineAddrList.get(0);
			}
			try {
				// ZonineHttp.init returns false once its worker is running, so calling init a
				// second time ends here with false.
				if(!ZonineHttp.getInstance().init(3000)) {
					ZonineLog.errPrintln("zonine sdk http init failed");
					return false;
				}
			} catch (Exception e) {
				ZonineUtil.catchException(e);
				return false;
			}
		}
		
		ZonineLog.logPrintln("zonine sdk http init success");
		return true;
	}
	
	public boolean dataReport(OpDataType dataType, long count, String time) {
		if(ZonineUtil.isEmptyString(time)) {
			time = ZonineUtil.formatNowTime();
		}
		if(ZonineSDK.getInstance().isReportJson()) {
			return jsonDataReport(dataType, count, time);
		} else {
			StringJoiner sj = ZonineUtil.createZonineLogHeader(DataType.SERVER_OP_DATA, "ServerOperationData", time);
			sj.add(dataType.getKey());
			// Flag 0 marks a plain count; the by-account form uses 1 followed by comma-joined ids.
			sj.add("0");
			sj.add(String.valueOf(count));
			ReportClient.getInstance().monitorReport(sj.toString());
			return true;
		}
	}
	
	private boolean jsonDataReport(OpDataType dataType, long count, String time) {
		JSONObject reportJson = new JSONObject();
		reportJson.put("ts", time);
		reportJson.put("count", count);
		// Each operation type gets the key server:op: plus its own key. This returns true even
		// when monitorReport drops the record.
		String key = String.format("server:op:%s", dataType.getKey());
		monitorReport(key, reportJson.toJSONString(), DataType.SERVER_OP_DATA);
		return true;
	}
	
	public boolean dataReportByAccount(OpDataType dataType, Set<String> puidCollection, String time) {
		if(ZonineUtil.isEmpty(puidCollection)) {
			return false;
		}
		if(ZonineUtil.isEmptyString(time)) {
			time = ZonineUtil.formatNowTime();
		}
		if(ZonineSDK.getInstance().isReportJson()) {
			return jsonDataReportByAccount(dataType, puidCollection, time);
		} else {
			StringJoiner joiner = new StringJoiner(",");
			puidCollection.stream().forEach(e -> joiner.add(e));
			StringJoiner sj = ZonineUtil.createZonineLogHeader(DataType.SERVER_OP_DATA, "ServerOperationData", time);
			sj.add(dataType.getKey());
			sj.add("1");
			sj.add(joiner.toString());
			ReportClient.getInstance().monitorReport(sj.toString());
			return true;
		}
	}
	
	private boolean jsonDataReportByAccount(OpDataType dataType, Set<String> puidCollection, String time) {
		JSONArray array = new JSONArray();
		array.addAll(puidCollection);
		JSONObject reportJson = new JSONObject();
		reportJson.put("ts", time);
		reportJson.put("puids", array);
		String key = String.format("server:op:%s", dataType.getKey());
		monitorReport(key, reportJson.toJSONString(), DataType.SERVER_OP_DATA);
		return true;
	}
	
	/**
	 * Entries with empty collections are skipped. Text mode sends one line per entry; JSON mode
	 * sends one record for the whole map.
	 */
	public void reportStatData(Map<String, Collection<String>> dataMap) {
		if(ZonineUtil.isEmpty(dataMap)) {
			return;
		}
		
		if(ZonineSDK.getInstance().isReportJson()) {
			reportJson(dataMap);
		} else {
			String time = ZonineUtil.formatNowTime();
			for(Map.Entry<String, Collection<String>> entry : dataMap.entrySet()) {
				if(ZonineUtil.isEmpty(entry.getValue())) {
					continue;
				}
				StringJoiner sj = ZonineUtil.createZonineLogHeader(DataType.SERVER_STAT_DATA, "ServerStatisticData", time);
				sj.add(entry.getKey());
				StringJoiner joiner1 = new StringJoiner(";");
				for(String value : entry.getValue()) {
					// Each value must parse as a JSON object, and a missing value field reads as
					// 0. Example: name a, value 3 and ts t give a,3,t.
					JSONObject json = JSONObject.parseObject(value);
					String name = json.getString("name");
					int count = json.getIntValue("value");
					String ts = json.getString("ts");
					joiner1.add(name + "," + count + "," + ts);
				}
				sj.add(joiner1.toString());
				ReportClient.getInstance().monitorReport(sj.toString());
			}
		}
	}
	
	/**
	 * Sends one record under the key stat, with the raw value strings left unparsed; it is sent
	 * even if every entry was empty.
	 */
	private void reportJson(Map<String, Collection<String>> dataMap) {
		String time = ZonineUtil.formatNowTime();
		JSONArray array = new JSONArray();
		for(Map.Entry<String, Collection<String>> entry : dataMap.entrySet()) {
			if(ZonineUtil.isEmpty(entry.getValue())) {
				continue;
			}
			JSONObject obj = new JSONObject();
			obj.put("key", entry.getKey());
			JSONArray dataArray = new JSONArray();
			dataArray.addAll(entry.getValue());
			obj.put("data", dataArray);
			array.add(obj);
		}
		JSONObject reportJson = new JSONObject();
		reportJson.put("ts", time);
		reportJson.put("dataArray", array);
		monitorReport("stat", reportJson.toJSONString(), DataType.SERVER_STAT_DATA);
	}
	/**
	 * While the SDK is disabled the pair is only logged and false is returned; an exception also
	 * gives false.
	 */
	protected boolean monitorReport(String key, String value, DataType dataType) {
		try {
			if(!ZonineSDK.getInstance().isEnable()) {
				ZonineLog.logPrintln("type: {}, info: {}", key, value);
				return false;
			}
			JSONObject reqParam = new JSONObject();
			reqParam.put("gameId", gameId);
			reqParam.put("areaId", areaId);
			reqParam.put("serverId", serverId);
			reqParam.put("dataType", dataType.getKey());
			reqParam.put("key", key);
			reqParam.put("value", value);
			monitorReport(reqParam.toJSONString());
	        return true;
		} catch (Exception e) {
			ZonineUtil.catchException(e);
		}
		return false;
	}
	
	/**
	 * Every line is written to the Zonine logger. Because the body is non-null, the worker sends
	 * it as a POST.
	 */
	public void monitorReport(String reportData) {
		ZonineLog.logZonine(reportData);
		if(ZonineHttp.getInstance().isEnable()) {
			ZonineHttp.getInstance().asyncRequest(zonineAddr, reportData);
		}
	}
	
	protected String getGameId() {
		return gameId;
	}
	
	protected String getServerId() {
		return serverId;
	}

	public String getAreaId() {
		return areaId;
	}
}
