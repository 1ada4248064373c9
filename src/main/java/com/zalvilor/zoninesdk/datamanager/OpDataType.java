/*
 * Defines each operational metric and the two things DataManager asks of it. add updates one
 * minute's ReportOpData, and reportData is called by the report thread each tick to choose a send
 * path. The three user types keep account ids as map keys with empty values, so a repeated id
 * counts once. The two recharge amounts add to the count and also record the paying account under
 * RECHARGE_USER for the same minute. ONLINE_USER keeps a signed count that is carried between
 * minutes.
 */
package com.zalvilor.zoninesdk.datamanager;

import com.zalvilor.zoninesdk.ZonineUtil;

public enum OpDataType {
	NEW_USER("new_user", "日新增用户") {
		@Override
		public void add(ReportOpData reportData, String puid, long count) {
			if (!ZonineUtil.isEmptyString(puid)) {
				reportData.getPuidMap().put(puid, "");
			}
		}
		
		public void reportData(String lastMinute, String minute, int limit) {
			DataManager.getInstance().reportByAccount(this, lastMinute, minute, limit);
		}
	},
	
	ACTIVE_USER("active_user", "日活用户数") {
		@Override
		public void add(ReportOpData reportData, String puid, long count) {
			if (!ZonineUtil.isEmptyString(puid)) {
				reportData.getPuidMap().put(puid, "");
			}
		}
		
		public void reportData(String lastMinute, String minute, int limit) {
			DataManager.getInstance().reportByAccount(this, lastMinute, minute, limit);
		}
	},
	
	RECHARGE_USER("recharge_user", "充值人数") {
		@Override
		public void add(ReportOpData reportData, String puid, long count) {
			if (!ZonineUtil.isEmptyString(puid)) {
				reportData.getPuidMap().put(puid, "");
			}
		}
		
		public void reportData(String lastMinute, String minute, int limit) {
			DataManager.getInstance().reportByAccount(this, lastMinute, minute, limit);
		}
	},
	
	RECHARGE_AMOUNT("recharge_amount", "直充充值额") {
		@Override
		public void add(ReportOpData reportData, String puid, long count) {
			reportData.getCount().addAndGet(count);

			// The amount is passed on, but RECHARGE_USER's add uses only the account id and skips
			// it when empty.
			DataManager.getInstance().innerReportOpData(reportData.getKey(),RECHARGE_USER, puid, count);
		}
		
		public void reportData(String lastMinute, String minute, int limit) {
			DataManager.getInstance().dataReportByCount(this, lastMinute, minute);
		}
	},
	
	RECHARGE_GIFT("recharge_gift", "直购充值额") {
		@Override
		public void add(ReportOpData reportData, String puid, long count) {
			reportData.getCount().addAndGet(count);
			DataManager.getInstance().innerReportOpData(reportData.getKey(),RECHARGE_USER, puid, count);
		}
		
		public void reportData(String lastMinute, String minute, int limit) {
			DataManager.getInstance().dataReportByCount(this, lastMinute, minute);
		}
	},
	
	/**
	 * The third argument true lets reportOpData record decreases such as -1.
	 */
	ONLINE_USER("online_user", "实时在线人数", true) {
		@Override
		public void add(ReportOpData reportData, String puid, long count) {
			reportData.getCount().addAndGet(count);
		}
		
		public void reportData(String lastMinute, String minute, int limit) {
			DataManager.getInstance().reportOnlineUser(this, lastMinute, minute);
		}
	};
	
	
	String key;
	String name;
	/**
	 * Checked by DataManager.reportOpData; false for every constant built with the two-argument
	 * constructor.
	 */
	boolean negtiveEnable;
	
	OpDataType(String key, String name) {
		this.key = key;
		this.name = name;
		this.negtiveEnable = false;
	}
	
	OpDataType(String key, String name, boolean negtiveEnable) {
		this.key = key;
		this.name = name;
		this.negtiveEnable = negtiveEnable;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isNegtiveEnable() {
		return negtiveEnable;
	}
	
	public abstract void add(ReportOpData reportData, String puid, long count);
	
	public abstract void reportData(String lastMinute, String minute, int limit);
}
