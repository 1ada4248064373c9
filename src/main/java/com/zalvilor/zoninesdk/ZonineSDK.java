/*
 * Public entry point that wires the reporter, profiler and data manager together and routes each
 * kind of report. init sets them up in order and only then sets enable, which every report method
 * checks first. Monitor reports are passed on as JSON when reportJson is set; otherwise they are
 * flattened here into a text line built on ZonineUtil's header. Operational and statistic data go
 * to DataManager. close disables reporting before shutting the parts down.
 */
package com.zalvilor.zoninesdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvilor.zoninesdk.datamanager.DataManager;
import com.zalvilor.zoninesdk.datamanager.DataType;
import com.zalvilor.zoninesdk.datamanager.OpDataType;
import com.zalvilor.zoninesdk.profier.HdwareType;
import com.zalvilor.zoninesdk.profier.ZonineHardwareMonitor;
import com.zalvilor.zoninesdk.profier.ZonineProfilerAnalyzer;
import com.zalvilor.zoninesdk.util.ServerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

public class ZonineSDK {

	private boolean enable;
	private List<String> serverList;
	//默认使用json格式上报
	private boolean reportJson = true;

	private static ZonineSDK instance;

	public static ZonineSDK getInstance() {
		if (instance == null) {
			instance = new ZonineSDK();
		}
		return instance;
	}

	public boolean init(String gameId, String areaId, String serverId) {
		// With no addresses nothing is posted; reports are only logged.
		return init(gameId, areaId, serverId, Collections.emptyList());
	}

	public boolean init(String gameId, String areaId, String serverId, List<String> zonineAddrList) {
		try {
			if(!ReportClient.getInstance().init(gameId, areaId, serverId, zonineAddrList)) {
				return false;
			}
			if (!ZonineProfilerAnalyzer.getInstance().init()) {
				ZonineLog.errPrintln("zonine profiler analyzer init failed");
				return false;
			}
			
			if(!ZonineUtil.isEmptyString(serverId)) {
				DataManager.getInstance().init(gameId, areaId);
			}
			
			// Initialising again replaces the merge-server list, which drops servers added
			// earlier.
			serverList = new ArrayList<>();
			enable = true;
			ZonineLog.logPrintln("zonine sdk init success");
			return true;
		} catch (Exception e) {
			ZonineUtil.catchException(e);
			return false;
		}

	}
	
	public void reportServerInfo(ServerInfo serverInfo) {
		// Only data whose zone id equals the configured server id is passed on; a null server id
		// blocks everything.
		if(serverInfo == null || getServerId() == null || !(getServerId().equals(serverInfo.getZoneID()))) {
			return;
		}
		
		ZonineProfilerAnalyzer.getInstance().reportServerData(serverInfo);
	}

	public void setHdwareType(HdwareType hdware) {
		if (hdware != null) {
			ZonineHardwareMonitor.getInstance().setHdwareName(hdware.getName());
		}
	}

	/**
	 * The HTTP close sits in its own try, so it still runs when the profiler or DataManager close
	 * throws.
	 */
	public void close() {
		try {
			enable = false;
			ZonineProfilerAnalyzer.getInstance().close();
			DataManager.getInstance().close();
		} catch (Exception e) {
			ZonineUtil.catchException(e);
		}
		try {
			ZonineHttp.getInstance().close();
		} catch (Exception e) {
			ZonineUtil.catchException(e);
		}
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * Returns false while disabled. In JSON mode it returns the result of ReportClient's envelope
	 * send; otherwise it returns true once the line is handed off.
	 */
	public boolean singleMonitorReport(String key, String value) {
		if(!isEnable()) {
			return false;
		}
		if(reportJson) {
			return ReportClient.getInstance().monitorReport(key, value, DataType.SERVER_MONITOR_DATA);
		}
		
		// Text mode parses value as a JSON object and takes the header time from its ts field.
		JSONObject obj = JSONObject.parseObject(value);
		StringJoiner sj = ZonineUtil.createZonineLogHeader(DataType.SERVER_MONITOR_DATA, "ServerMonitorData", obj.getString("ts"));
		sj.add(key);
		// A value with a "pieData" key is handled as pie data.
		if (obj.containsKey("pieData")) {
			sj.add("1");
			// oShowName becomes the first key other than ts and pieData, in the object's key
			// iteration order.
			String oShowName = "";
			StringJoiner joiner2 = new StringJoiner(";");
			for (String innerKey : obj.keySet()) {
				if (innerKey.equals("ts") || innerKey.equals("pieData")) {
					continue;
				}
				oShowName = innerKey;
				break;
			}
			
			String iShowName = "";
			JSONArray array = obj.getJSONArray("pieData");
			for (int i = 0; i < array.size(); i++) {
				JSONObject pieObj = array.getJSONObject(i);
				StringBuilder sb = new StringBuilder();
				// Values are concatenated in key order, with a comma after the name value, and
				// iShowName ends up as the last other key. Example: name a followed by cnt 5 gives
				// a,5 with iShowName cnt.
				for (String valKey : pieObj.keySet()) {
					sb.append(pieObj.getString(valKey));
					if (valKey.equals("name")) {
						sb.append(",");
					} else {
						iShowName = valKey;
					}
				}
				joiner2.add(sb.toString());
			}
			
			sj.add(oShowName + "," + iShowName);
			sj.add(joiner2.toString());
		} else {
			// Without pie data the fixed labels are sent, then each key other than ts with its
			// value. Example: ts t and online 12 give online,12.
			sj.add("0");
			sj.add("oShowName,iShowName");
			StringJoiner joiner3 = new StringJoiner(";");
			for (String valKey : obj.keySet()) {
				if(valKey.equals("ts")) {
					continue;
				}
				joiner3.add(valKey + "," + obj.getString(valKey));
			}
			sj.add(joiner3.toString());
		}
		ReportClient.getInstance().monitorReport(sj.toString());
		return true;
	}

	public boolean globalMonitorReport(String key, String value) {
		if(!isEnable()) {
			return false;
		}
		if(reportJson) {
			return ReportClient.getInstance().monitorReport(key, value, DataType.GLOBAL_MONITOR_DATA);
		}
		
		JSONObject obj = JSONObject.parseObject(value);
		StringJoiner sj = ZonineUtil.createZonineLogHeader(DataType.GLOBAL_MONITOR_DATA, "GlobalMonitorData", obj.getString("ts"));
		sj.add(key);
		
		// Each data entry becomes rkey,count,name, and a missing count reads as 0.
		JSONArray array = obj.getJSONArray("data");
		StringJoiner joiner1 = new StringJoiner(";");
		for (int i = 0; i < array.size(); i++) {
			JSONObject subObj = array.getJSONObject(i);
			String name = subObj.getString("name");
			String rkey = subObj.getString("rkey");
			int count = subObj.getIntValue("count");
			joiner1.add(rkey + "," + count + "," + name);
		}
		sj.add(joiner1.toString());
		ReportClient.getInstance().monitorReport(sj.toString());
		return true;
	}

	public void opDataReport(OpDataType dataType, String puid, long count) {
		if(!isEnable()) {
			return;
		}
		if(dataType == OpDataType.RECHARGE_USER) {
			return;
		}
		DataManager.getInstance().reportOpData(dataType, puid, count);
	}

	public void statDataReport(String key, String value) {
		if(!isEnable()) {
			return;
		}
		ZonineLog.debugPrintln("zonine data report, key: {}, value: {}", key, value);
		DataManager.getInstance().reportStatData(key, value);
	}
	
	public void hdwareDataReport(String value) {
		if(!isEnable()) {
			return;
		}
		// Hardware data is always sent as a JSON envelope with an empty key, whatever reportJson
		// says.
		ReportClient.getInstance().monitorReport("", value, DataType.HDWARE_MONITOR_DATA);
	}
	
	public void hdwareServerDataReport(String value) {
		if(!isEnable()) {
			return;
		}
		ReportClient.getInstance().monitorReport("", value, DataType.HDWARE_SERVER_DATA);
	}

	public String getGameId() {
		return ReportClient.getInstance().getGameId();
	}

	public String getServerId() {
		return ReportClient.getInstance().getServerId();
	}

	public void addMergeServers(List<String> mergeServerList) {
		// Before init the list is null, so servers added then are ignored. The getter returns the
		// live list, not a copy.
		if(serverList == null || ZonineUtil.isEmpty(mergeServerList)) {
			return;
		}
		serverList.addAll(mergeServerList);
	}

	public List<String> getMergeServers() {
		return serverList;
	}

	/**
	 * 是否使用json格式上报
	 * @return
	 */
	public boolean isReportJson() {
		return reportJson;
	}

	/**
	 * 设置上报格式是否使用json
	 * @param reportJson true json上报/false text上报
	 */
	public void setReportJson(boolean reportJson) {
		this.reportJson = reportJson;
	}
}
