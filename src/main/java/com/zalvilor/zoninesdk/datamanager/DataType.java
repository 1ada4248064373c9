/*
 * Lists the kinds of data the SDK reports, each with a numeric key; createZonineLogHeader writes
 * that key as the first pipe-separated field.
 */
package com.zalvilor.zoninesdk.datamanager;

/**
 * SDK上报数据类型
 * 
 */
public enum DataType {
	
	/**
	 * 游戏服务器监控数据
	 */
	SERVER_MONITOR_DATA(1),
	
	/**
	 * 中心服务器跨服监控数据
	 */
	GLOBAL_MONITOR_DATA(2),
	
	/**
	 * 游戏服务器运营数据
	 */
	SERVER_OP_DATA(3),
	
	/**
	 * 中心服务器跨服运营数据
	 */
	GLOBAL_OP_DATA(4),
	
	/**
	 * 统计临时数据
	 */
	SERVER_STAT_DATA(5),
	
	/**
	 * 硬件监控数据
	 */
	HDWARE_MONITOR_DATA(6),
	
	/**
	 * 服务器信息数据
	 */
	HDWARE_SERVER_DATA(7);
	
	
	int key;
	
	DataType(int key) {
		this.key = key;
	}
	
	public int getKey() {
		return key;
	}
}
