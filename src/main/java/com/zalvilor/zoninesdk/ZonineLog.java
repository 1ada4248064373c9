/*
 * Thin static wrappers over two SLF4J loggers: ZonineSDK for the SDK's own diagnostics at each
 * level, and Zonine for the report payloads written by logZonine.
 */
package com.zalvilor.zoninesdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZonineLog {
	static Logger logger = LoggerFactory.getLogger("ZonineSDK");
	static Logger zonineLogger = LoggerFactory.getLogger("Zonine");
	
	public static Logger getLogger() {
		return logger;
	}
	
	/**
	 * With no arguments the single-argument call is used, so braces in the message are logged as
	 * they are; every method here follows the same rule.
	 */
	public static void debugPrintln(String msg, Object ... params) {
	      if(params != null && params.length > 0) {
	    	  logger.debug(msg, params);
	      } else {
	    	  logger.debug(msg);
	      }
	}
	
	public static void logPrintln(String msg, Object ... params) {
	      if(params != null && params.length > 0) {
	    	  logger.info(msg, params);
	      } else {
	    	  logger.info(msg);
	      }
	}
	
	public static void warnPrintln(String msg, Object ... params) {
	      if(params != null && params.length > 0) {
	    	  logger.warn(msg, params);
	      } else {
	    	  logger.warn(msg);
	      }
	}
	
	public static void errPrintln(String msg, Object ... params) {
	      if(params != null && params.length > 0) {
	    	  logger.error(msg, params);
	      } else {
	    	  logger.error(msg);
	      }
	}
	
	/**
	 * ReportClient.monitorReport(String) sends each report line here.
	 */
	public static void logZonine(String msg, Object ... params) {
	      if(params != null && params.length > 0) {
	    	  zonineLogger.info(msg, params);
	      } else {
	    	  zonineLogger.info(msg);
	      }
	}
}
