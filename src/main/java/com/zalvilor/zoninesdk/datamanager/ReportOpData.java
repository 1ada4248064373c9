/*
 * Holds the data of one type for one minute: an atomic count for amounts and a concurrent map used
 * as a set of account ids. getKey returns the minute string, not the type's key.
 */
package com.zalvilor.zoninesdk.datamanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ReportOpData {
	private AtomicLong count;
	private Map<String, String> puidMap;
	
	private OpDataType dataType;
	private String minTime;
	
	public ReportOpData(String minTime, OpDataType dataType) {
		this.minTime = minTime;
		this.dataType = dataType;
		this.count = new AtomicLong(0l);
		this.puidMap = new ConcurrentHashMap<>();
	}
	
	public AtomicLong getCount() {
		return count;
	}
	public Map<String, String> getPuidMap() {
		return puidMap;
	}
	public OpDataType getDataType() {
		return dataType;
	}
	public String getKey() {
		return minTime;
	}
	
	@Override
	public String toString() {
		return "count:" + count.get() + ",puids:" + puidMap.keySet();
	}
}
