/*
 * Collects host CPU, memory, network and disk figures through a Sigar handle, plus JVM heap and GC
 * figures, and returns each category as a JSON object. Callers take the single instance and call
 * init to open Sigar and create the flag map. They then call the show methods as often as needed,
 * and call close to release Sigar. Each show method clears and refills one JSON field, so every
 * call returns the same object. A category whose read throws is marked false in the flag map and
 * returns empty from then on. Disk byte totals fall back to /proc/diskstats when Sigar reports
 * none.
 */
package com.zalvilor.zoninesdk.profier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvilor.zoninesdk.ZonineLog;
import com.zalvilor.zoninesdk.ZonineUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.Sigar;

public class ZonineSysProfiler {
	
	/**
	 * Null until init succeeds and again after close; while it is null every show method except
	 * showGcInfo returns an empty object.
	 */
	private Sigar sigar;	

	private JSONObject cpuInfo = new JSONObject();
	
	private JSONObject memInfo = new JSONObject();
	
	private JSONObject netInfo = new JSONObject();
	
	private JSONObject diskInfo = new JSONObject();
	
	private JSONObject gcInfo = new JSONObject();
	
	/**
	 * Keys are cpu, mem, gc, network and disk; a false value disables that category, and a missing
	 * key means enabled. It is created only in init, so showGcInfo, which skips the sigar check,
	 * needs init to have run first.
	 */
	private Map<String, Boolean> sysProfilerFlag;
	
	/**
	 * Matches a partition name: h, s or v, then d, one letter and one digit from 1 to 9, as in
	 * sda1 or vdb2.
	 */
	private Pattern partitionPattern = Pattern.compile("[hsv]{1}d[a-z]{1}[1-9]{1}");
	
	/**
	 * Matches a whole disk such as sda; find would also match inside sda1, which is why the
	 * partition pattern is tried first.
	 */
	private Pattern diskPattern = Pattern.compile("[hsv]{1}d[a-z]{1}");
	
	private ZonineSysProfiler() {
	}
	
	private static ZonineSysProfiler instance;
	/**
	 * Created lazily on first call and then reused.
	 */
	public static ZonineSysProfiler getInstance()
	{
		if (instance == null)
			instance = new ZonineSysProfiler();
		return instance;
	}
	
	/**
	 * Returns false if constructing Sigar throws. Each successful call builds a new flag map,
	 * which re-enables categories that earlier failures disabled.
	 */
	public boolean init()
	{
		try {
			sigar = new Sigar();
		} catch (Exception e) {
			ZonineUtil.catchException(e);
			return false;
		}

		if (sigar == null) {
			ZonineLog.errPrintln("zonine init sigar failed");
			return false;
		}

		sysProfilerFlag = new ConcurrentHashMap<String, Boolean>();
		return true;
	}
	
	public void close()
	{
		try {
			if (sigar != null) {
				sigar.close();
				// Clearing the field makes later show calls return empty objects instead of using
				// the closed handle.
				sigar = null;
			}
		} catch (Exception e) {
			ZonineUtil.catchException(e);
		}
	}

	/** 
	 *  show cpu info 
	 */
	public JSONObject showCpuInfo() {
		
		// Cleared first so an early return or a failure yields an empty object, not the previous
		// reading.
		cpuInfo.clear();

		if (sigar == null) {
			return cpuInfo;
		}

		// Checking containsKey before get avoids unboxing a null Boolean.
		if (sysProfilerFlag.containsKey("cpu") && !sysProfilerFlag.get("cpu")) {
			return cpuInfo;
		}

		try {
			CpuPerc[] cpus = sigar.getCpuPercList();
			for (int i = 0; cpus != null && i < cpus.length; i++) {
				ZonineLog.debugPrintln("cpu-{}: {}", i + 1, cpus[i].toString());
				// Sigar gives fractions from 0 to 1, scaled here to percent. Keys are numbered
				// from 1, so two CPUs give eight keys, occupy-1 through idle-2.
				cpuInfo.put("occupy-" + (i + 1), cpus[i].getCombined() * 100);
				cpuInfo.put("sys-" + (i + 1), cpus[i].getSys() * 100);
				cpuInfo.put("user-" + (i + 1), cpus[i].getUser() * 100);
				cpuInfo.put("idle-" + (i + 1), cpus[i].getIdle() * 100);
			}
		} catch (Exception e) {
			// One failure turns CPU reads off for all later calls until init runs again.
			sysProfilerFlag.put("cpu", false);
			ZonineLog.errPrintln("sigar get cpu info exception");
		}

		return cpuInfo;
	}

	/** 
	 *  show memory info 
	 */
	public JSONObject showMemInfo() {
		
		memInfo.clear();

		if (sigar == null) {
			return memInfo;
		}

		if (sysProfilerFlag.containsKey("mem") && !sysProfilerFlag.get("mem")) {
			return memInfo;
		}

		try {
			// 内存资源信息
			Mem mem = sigar.getMem();
			memInfo.put("sigarTotal", mem.getTotal());
			memInfo.put("sigarUsed", mem.getUsed());
			memInfo.put("sigarFree", mem.getFree());
			//JVM的内存信息
			double usedMem = ZonineJVMMonitor.getInstance().getUsedMemoryMB();
			// Runtime figures are bytes divided by 1024, giving kilobytes.
			double maxMem = Runtime.getRuntime().maxMemory()*1.0 / (1024);
			memInfo.put("usedMem", ZonineProfilerAnalyzer.decimalFormat.format(usedMem));
			memInfo.put("maxMem", ZonineProfilerAnalyzer.decimalFormat.format(maxMem));
            memInfo.put("totalMem", ZonineProfilerAnalyzer.decimalFormat.format(Runtime.getRuntime().totalMemory()*1.0 / (1024)));
            memInfo.put("freeMem", ZonineProfilerAnalyzer.decimalFormat.format(Runtime.getRuntime().freeMemory()*1.0 / (1024)));
            memInfo.put("occupyPercent", ZonineProfilerAnalyzer.decimalFormat.format(usedMem/maxMem * 100));
		} catch (Exception e) {
			// Entries put before the exception stay in memInfo.
			sysProfilerFlag.put("mem", false);
			ZonineLog.errPrintln("get memory info exception, E : {}", e.getMessage());
		}

		return memInfo;
	}
	
	/** 
	 * show jvm gc info 
	 */
	public JSONObject showGcInfo() {
		
		gcInfo.clear();

		if (sysProfilerFlag.containsKey("gc") && !sysProfilerFlag.get("gc")) {
			return gcInfo;
		}
		try
		{
			// Read by position as young GC count, young GC time, full GC count and full GC time,
			// so the array needs at least four elements.
			long[] gc = ZonineJVMMonitor.getInstance().getGc();
			gcInfo.put("ygcCount", gc[0]);
			gcInfo.put("ygcTime", gc[1]);
			gcInfo.put("fgcCount", gc[2]);
			gcInfo.put("fgcTime", gc[3]);
		} catch (Exception e) {
			sysProfilerFlag.put("gc", false);
			ZonineLog.errPrintln("sigar get memory info exception");
		}
		
		return gcInfo;
	}

	/**
	 * 显示网络信息
	 */
	public JSONObject showNetInfo() {

		netInfo.clear();
		
		if (sigar == null) {
			return netInfo;
		}

		if (sysProfilerFlag.containsKey("network") && !sysProfilerFlag.get("network")) {
			return netInfo;
		}

		try {
			// If listing interfaces fails, network reads are disabled; a failure on one interface
			// only logs it and the loop tries the next.
			String[] ifNames = sigar.getNetInterfaceList();
			if (ifNames == null) {
				return netInfo;
			}
			for (int i = 0; i < ifNames.length; i++) {
				try {
					NetInterfaceConfig ifconfig = sigar.getNetInterfaceConfig(ifNames[i]);
					// Skips loopback and unspecified addresses, loopback interfaces, interfaces
					// that are not up, and all-zero hardware addresses; the first interface that
					// passes is reported and the loop stops.
					if ("127.0.0.1".equals(ifconfig.getAddress()) || "0.0.0.0".equals(ifconfig.getAddress()) 
							|| (ifconfig.getFlags() & NetFlags.IFF_LOOPBACK) != 0 || (ifconfig.getFlags() & NetFlags.IFF_UP) <= 0
							|| "00:00:00:00:00:00".equals(ifconfig.getHwaddr())) {
						continue;
					}

					netInfo.put("hwaddr", ifconfig.getHwaddr());
					netInfo.put("address", ifconfig.getAddress());
					NetInterfaceStat ifstat = sigar.getNetInterfaceStat(ifNames[i]);
					ZonineLog.debugPrintln("netstat-{}: {}", ifNames[i], ifstat.toString());
					netInfo.put("TxBytes", ifstat.getTxBytes());
					netInfo.put("RxBytes", ifstat.getRxBytes());
					netInfo.put("TxPackets", ifstat.getTxPackets());
					netInfo.put("RxPackets", ifstat.getRxPackets());
					break;
				} catch (Exception e) {
					ZonineLog.errPrintln("sigar get net interface stat failed: {}", ifNames[i]);
				}
			}
		} catch (Exception e) {
			sysProfilerFlag.put("network", false);
			ZonineLog.errPrintln("sigar get network info exception");
		}

		return netInfo;
	}
	
	/**
	 * 获取磁盘信息
	 */
	public JSONObject doDiskMonitor() {
		
		diskInfo.clear();

		if(sigar == null)
		{
			return diskInfo;
		}
		
		if (sysProfilerFlag.containsKey("disk") && !sysProfilerFlag.get("disk")) {
			return diskInfo;
		}

		try {
			FileSystem fslist[] = sigar.getFileSystemList();
			JSONArray diskArray = new JSONArray();
			long total = 0, totalFree = 0, totalUsed = 0, totalReadBytes = 0, totalWriteBytes = 0;
			for (int i = 0; i < fslist.length; i++) {
				FileSystem fs = fslist[i];
				// Only local disks are counted; others are left out of both the per-disk list
				// and the totals.
				if (fs.getType() == FileSystem.TYPE_LOCAL_DISK) {
					JSONObject diskObj = new JSONObject();
					diskObj.put("name", fs.getDevName());
					diskObj.put("mountDir", fs.getDirName());
					FileSystemUsage usage = sigar.getFileSystemUsage(fs.getDirName());
					
					long diskTotal =  usage.getTotal();
					total += diskTotal;
					diskObj.put("total", diskTotal);
					long diskFree =  usage.getFree();
					totalFree += diskFree;
					diskObj.put("free", diskFree);
					long diskUsed =  usage.getUsed();
					totalUsed += diskUsed;
					diskObj.put("used", diskUsed);
					long readBytes = usage.getDiskReadBytes();
					totalReadBytes += readBytes;
					long writeBytes = usage.getDiskWriteBytes();
					totalWriteBytes += writeBytes;
					double usePercent =  usage.getUsePercent() * 100;
					// Stored as text with a percent sign, so 0.42 becomes "42.0%".
					diskObj.put("usage", usePercent+"%");
					diskArray.add(diskObj);
				}
			}
			
			diskInfo.put("diskInfos", diskArray);
			// Total is stored as a string while the other totals stay numbers.
			diskInfo.put("total", String.valueOf(total));
			diskInfo.put("totalFree", totalFree);
			diskInfo.put("totalUsed", totalUsed);
			diskInfo.put("totalReadBytes", totalReadBytes);
			diskInfo.put("totalWriteBytes", totalWriteBytes);
			
			//sigar未取到读写字节数时, 改从/proc/diskstats读取
			if(totalReadBytes <= 0 || totalWriteBytes <= 0)
			{
				readSysDiskStatInfo();
			}
		} catch (Exception e) {
			// This catch leaves the disk flag unset, so disk reads are retried on every call.
			ZonineUtil.catchException(e);
		}

		return diskInfo;
	}
	
	/**
	 * show disk stat
	 */
	public void readSysDiskStatInfo()
	{
		BufferedReader br = null;
		Process p = null;
		try 
		{
			p = Runtime.getRuntime().exec("cat /proc/diskstats");
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			String line = null;
			Matcher m = null;
			long totalReadBytes = 0;
			long totalWriteBytes = 0;
			
			// Whole-disk lines kept until a partition of the same disk shows up.
			Map<String, String[]> diskInfoMap = new HashMap<String, String[]>();
			
			while ((line = br.readLine()) != null) {
				// Splitting on runs of whitespace drops the padded columns, so fields are indexed
				// from the start of the line, whatever number of statistic fields follow the name.
				String[] strArray = line.trim().split("\\s+");
				if(strArray.length < 14)
				{
					continue;
				}
				
	            // The device name is token 2; a name matching partitionPattern is a partition such
	            // as sda1.
	            m = partitionPattern.matcher(strArray[2]);
	            
	            if(!m.find())
	            {
		            m = diskPattern.matcher(strArray[2]);
		            if(m.find())
		            {
		            	// Counted after the loop only if no partition of this disk removes it.
		            	diskInfoMap.put(strArray[2], strArray);
		            }
		            continue;
	            }
	            
	            // The first three characters give the disk name, so sda1 maps to sda; removing
	            // that entry stops the disk from being counted as well as its partitions.
	            String prefix = strArray[2].substring(0, 3);
	            if(diskInfoMap.containsKey(prefix))
	            {
	            	diskInfoMap.remove(prefix);
	            }
	            	
	            // Tokens 5 and 9 are the sectors read and sectors written; 512 bytes per sector
	            // turns 1000 sectors into 512000 bytes.
	            long diskReads = Long.parseLong(strArray[5]);
	            long diskWrites = Long.parseLong(strArray[9]);
	            totalReadBytes += diskReads * 512;
	            totalWriteBytes += diskWrites * 512;
			}

			// Adds the disks that had no partitions. For sda, sda1, sda2 and vdb, the loop sums
			// sda1 and sda2 and drops sda, and vdb is added here.
			for(Map.Entry<String, String[]> entry: diskInfoMap.entrySet())
			{
				String[] strArray = entry.getValue();
				long diskReads = Long.parseLong(strArray[5]);
				long diskWrites = Long.parseLong(strArray[9]);
				totalReadBytes += diskReads * 512;
				totalWriteBytes += diskWrites * 512;
			}
			
            diskInfo.put("totalReadBytes", totalReadBytes);
            diskInfo.put("totalWriteBytes", totalWriteBytes);
            
		} catch (IOException e) {
			ZonineUtil.catchException(e);
		} finally {
			// Runs whether or not reading succeeded, closing the reader and then ending the cat
			// process.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					ZonineUtil.catchException(e);
				}
			}
			if (p != null) {
				p.destroy();
			}
		}
	}
}
