/*
 * Static helpers shared by the SDK: time formatting from the system clock, a sleep that logs
 * instead of throwing, stack-trace logging through ZonineLog, null-or-empty checks, and the
 * pipe-separated header that starts a report line. The formatTime overloads all end in the Date
 * version, so every formatted string comes from one SimpleDateFormat call.
 */
package com.zalvilor.zoninesdk;

import com.zalvilor.zoninesdk.datamanager.DataType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.StringJoiner;

public class ZonineUtil {
	public static final String FORMAT_NORMAL = "yyyy-MM-dd HH:mm:ss";
	public static final String FORMAT_YMD = "yyyy-MM-dd";
	/**
	 * Computed in int arithmetic: 24*60*60*1000 = 86,400,000, which fits in an int before widening
	 * to long.
	 */
	public static final long DAY_MILLI_SECONDS = 24 * 60 * 60 * 1000;
	public static final long MINUTE_MILLI_SECONDS = 60 * 1000;
	public static final long HOUR_MILLI_SECONDS = 60 * 60 * 1000;

	public static long getMillisecond() {
		return System.currentTimeMillis();
	}

	/**
	 * 格式化当前时间
	 * 
	 * @return
	 */
	public static String formatNowTime() {
		Calendar calendar = Calendar.getInstance();
		return formatTime(calendar.getTime(), FORMAT_NORMAL);
	}

	/**
	 * 格式化当前时间（包含日期）
	 * 
	 * @return
	 */
	public static String formatDateNow() {
		Calendar calendar = Calendar.getInstance();
		return formatTime(calendar.getTime(), FORMAT_YMD);
	}

	/**
	 * 格式化当前时间（精确到分钟）
	 * 
	 * @return
	 */
	public static String formatMinuteNow() {
		Calendar calendar = Calendar.getInstance();
		// Minute precision makes this string DataManager's bucket key: calls within the same
		// minute return equal strings.
		return formatTime(calendar.getTime(), "yyyy-MM-dd HH:mm");
	}

	/**
	 * 格式化时间
	 * 
	 * @return
	 */
	public static String formatTime(long timeMillis) {
		return formatTime(timeMillis, FORMAT_NORMAL);
	}

	/**
	 * 格式化时间
	 * 
	 * @param timeMillis
	 * @param format
	 * @return
	 */
	public static String formatTime(long timeMillis, String format) {
		return formatTime(new Date(timeMillis), format);
	}

	/**
	 * 格式化时间
	 * 
	 * @param date
	 * @param format
	 * @return
	 */
	public static String formatTime(Date date, String format) {
		// A new formatter is built per call, so no SimpleDateFormat instance is shared between
		// threads; the default time zone and locale apply.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	/**
	 * 睡眠指定时间
	 * 
	 * @param msTime
	 */
	public static void osSleep(long msTime) {
		// An interrupted or failed sleep is logged and the method returns early instead of
		// throwing.
		try {
			Thread.sleep(msTime);
		} catch (Exception e) {
			catchException(e);
		}
	}

	/**
	 * 打印异常错误信息
	 * 
	 * @param e
	 */
	public static void catchException(Throwable e) {
		// A null throwable logs nothing; otherwise toString() comes first, then one line per stack
		// frame.
		if (e != null) {
			StackTraceElement[] stackArray = e.getStackTrace();
			StringBuilder sb = new StringBuilder();
			sb.append(e.toString() + "\n");
			for (int i = 0; stackArray != null && i < stackArray.length; i++) {
				StackTraceElement element = stackArray[i];
				sb.append(element.toString() + "\n");
			}
			ZonineLog.errPrintln(sb.toString());
		}
	}

	public static boolean isEmptyString(String str) {
		// Only null or zero length counts as empty; a string of spaces does not.
		return str == null || str.length() <= 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static StringJoiner createZonineLogHeader(DataType dataType, String hardwareType, String time) {
		// Field order is fixed: data type key, hardware type, game id, area id, server id, time,
		// e.g. 3|hw|g|a|s|t for SERVER_OP_DATA. The joiner is returned so callers can append more
		// fields.
		StringJoiner sj = new StringJoiner("|");
		sj.add(String.valueOf(dataType.getKey()));
		sj.add(hardwareType);
		sj.add(ZonineSDK.getInstance().getGameId());
		sj.add(ReportClient.getInstance().getAreaId());
		sj.add(ZonineSDK.getInstance().getServerId());
		sj.add(time);
		return sj;
	}
}
