/*
 * Gathers host and JVM statistics through the OSHI library and hands each category back as a
 * fastjson object for the profiler to report. init() must run before any show or monitor method,
 * since it creates the hardware and operating-system handles and the flag map that every one of
 * them reads. Each category keeps its own reused JSONObject field: a call clears it, refills it
 * and returns that same object, so an earlier result held by a caller changes on the next call.
 * When a category throws, its key in the flag map is set to false and later calls return the
 * emptied object without trying again.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

public class ZonineOSHISysProfiler {

	/**
	 * OSHI manager
	 */
	private HardwareAbstractionLayer hal;

	/**
	 * cpu,memory,network information
	 */
	private JSONObject cpuInfo = new JSONObject();
	private JSONObject memInfo = new JSONObject();
	private JSONObject netInfo = new JSONObject();
	private JSONObject diskInfo = new JSONObject();
	private JSONObject gcInfo = new JSONObject();

	/**
	 * flag for profiler item
	 */
	private Map<String, Boolean> sysProfilerFlag;
	
	/**
	 * pattern
	 */
	private Pattern partitionPattern = Pattern.compile("[hsv]{1}d[a-z]{1}[1-9]{1}"); 
	/**
	 * partitionPattern matches a partition name such as "sda1", and diskPattern matches a
	 * whole-disk name such as "sda".
	 */
	private Pattern diskPattern = Pattern.compile("[hsv]{1}d[a-z]{1}"); 

	private OperatingSystem os;
	
	private static ZonineOSHISysProfiler instance;
	
	/**
	 * Lazily builds the one shared instance on first call; the constructor does no setup, so
	 * callers still need init().
	 */
	public static ZonineOSHISysProfiler getInstance() {
		if (instance == null) {
			instance = new ZonineOSHISysProfiler();
		}
		return instance;
	}

	private ZonineOSHISysProfiler() {

	}

	/**
	 * init the OSHI Manager
	 */
	public boolean init() {
		// init OSHI
		SystemInfo si = new SystemInfo();
		this.hal = si.getHardware();
		os = si.getOperatingSystem();
		this.sysProfilerFlag = new ConcurrentHashMap<String, Boolean>();

		return true;
	}

	public void close() {

	}

	/**
	 * get cpu busy info
	 */
	public JSONObject showCpuInfo() {
		// Clearing first means a disabled category or a failed read returns an empty object rather
		// than stale values.
		this.cpuInfo.clear();
		
		if (this.sysProfilerFlag.containsKey("cpu") && !this.sysProfilerFlag.get("cpu")) {
			return cpuInfo;
		}

		try {
			CentralProcessor processor = this.hal.getProcessor();
			// Ticks are read before and after the 400 ms load sample, so the per-state deltas
			// below cover the same interval as the OSHI load figure.
			long[][] prePCLInfo = processor.getProcessorCpuLoadTicks();

			double[] result = processor.getProcessorCpuLoad(400L);
			long[][] afterPCLInfo = processor.getProcessorCpuLoadTicks();

			for (int i = 0; i < afterPCLInfo.length; ++i) {
				long[] pre = prePCLInfo[i];
				long[] after = afterPCLInfo[i];
				long user = after[CentralProcessor.TickType.USER.getIndex()] - pre[CentralProcessor.TickType.USER.getIndex()];
				long nice = after[CentralProcessor.TickType.NICE.getIndex()] - pre[CentralProcessor.TickType.NICE.getIndex()];
				long sys = after[CentralProcessor.TickType.SYSTEM.getIndex()] - pre[CentralProcessor.TickType.SYSTEM.getIndex()];
				long idle = after[CentralProcessor.TickType.IDLE.getIndex()] - pre[CentralProcessor.TickType.IDLE.getIndex()];
				long iowait = after[CentralProcessor.TickType.IOWAIT.getIndex()] - pre[CentralProcessor.TickType.IOWAIT.getIndex()];
				long irq = after[CentralProcessor.TickType.IRQ.getIndex()] - pre[CentralProcessor.TickType.IRQ.getIndex()];
				long softirq = after[CentralProcessor.TickType.SOFTIRQ.getIndex()] - pre[CentralProcessor.TickType.SOFTIRQ.getIndex()];
				long steal = after[CentralProcessor.TickType.STEAL.getIndex()] - pre[CentralProcessor.TickType.STEAL.getIndex()];
				// 获取CPU总的时间
				long totalCpu = user + nice + sys + idle + iowait + irq + softirq + steal;
				// Each share is a percentage of all ticks counted in that interval; for example
				// user 30, sys 10, idle 60 and the rest 0 give a total of 100 and values of 30, 10
				// and 60.
				double userDouble = 100.0 * user / totalCpu;
				double sysDouble = 100.0 * sys / totalCpu;
				double idleDouble = 100.0 * idle / totalCpu;

				// Keys are numbered from 1, so the first logical processor appears as "occupy-1";
				// OSHI gives load as a fraction, hence the factor of 100.
				cpuInfo.put("occupy-" + (i + 1), result[i] * 100.0);
				cpuInfo.put("sys-" + (i + 1), sysDouble);
				cpuInfo.put("user-" + (i + 1), userDouble);
				cpuInfo.put("idle-" + (i + 1), idleDouble);
			}

		} catch (Exception e) {
			this.sysProfilerFlag.put("cpu", false);
			ZonineLog.errPrintln("oshi get cpu info exception");
		}
		return cpuInfo;
	}

	/**
	 * memory information
	 */
	public JSONObject showMemInfo() {
		this.memInfo.clear();
		
		if (this.sysProfilerFlag.containsKey("mem") && !this.sysProfilerFlag.get("mem")) {
			return memInfo;
		}

		try {
			GlobalMemory memory = this.hal.getMemory();
			this.memInfo.put("sigarTotal", memory.getTotal());
			// Used host memory is derived as total minus available, and "sigarFree" is the
			// available figure rather than a strictly free one.
			this.memInfo.put("sigarUsed", memory.getTotal() - memory.getAvailable());
			this.memInfo.put("sigarFree", memory.getAvailable());
			double usedMem = ZonineJVMMonitor.getInstance().getUsedMemoryMB();
			// The JVM maximum heap in bytes divided by 1024; "totalMem" and "freeMem" below are
			// scaled the same way.
			double maxMem = Runtime.getRuntime().maxMemory() * 1.0 / 1024;
			this.memInfo.put("usedMem", usedMem);
			this.memInfo.put("maxMem", maxMem);
			this.memInfo.put("totalMem", Runtime.getRuntime().totalMemory() * 1.0 / 1024);
			this.memInfo.put("freeMem", Runtime.getRuntime().freeMemory() * 1.0 / 1024);
			this.memInfo.put("occupyPercent", (usedMem / maxMem) * 100.0);
		} catch (Exception e) {
			this.sysProfilerFlag.put("mem", false);
			ZonineLog.errPrintln("get memory info exception, E : {}", e.getMessage());
		}
		return this.memInfo;
	}

	/**
	 * GC information
	 */
	public JSONObject showGcInfo() {
		this.gcInfo.clear();
		
		if (this.sysProfilerFlag.containsKey("gc") && !this.sysProfilerFlag.get("gc")) {
			return gcInfo;
		}

		try {
			// The four array slots are read in order as young-collection count and time, then
			// full-collection count and time; a shorter array throws and turns the "gc" category
			// off.
			long[] gc = ZonineJVMMonitor.getInstance().getGc();
			this.gcInfo.put("ygcCount", gc[0]);
			this.gcInfo.put("ygcTime", gc[1]);
			this.gcInfo.put("fgcCount", gc[2]);
			this.gcInfo.put("fgcTime", gc[3]);
		} catch (Exception e) {
			this.sysProfilerFlag.put("gc", false);
			ZonineLog.errPrintln("oshi get memory info exception");
		}
		return this.gcInfo;
	}

	/**
	 * network information
	 */
	public JSONObject showNetInfo() {
		this.netInfo.clear();
		
		if (this.sysProfilerFlag.containsKey("network") && !this.sysProfilerFlag.get("network")) {
			return netInfo;
		}

		try {
			List<NetworkIF> list = this.hal.getNetworkIFs();
			if (!list.isEmpty()) {
				// Only the first interface OSHI lists is reported; byte and packet counts are its
				// running totals, not a rate.
				NetworkIF net = list.get(0);
				this.netInfo.put("hwaddr", net.getMacaddr().toUpperCase());
				// An interface with no IPv4 address is reported with an empty address string.
				String str_address = net.getIPv4addr().length > 0 ? net.getIPv4addr()[0] : "";
				this.netInfo.put("address", str_address);
				this.netInfo.put("TxBytes", net.getBytesSent());
				this.netInfo.put("RxBytes", net.getBytesRecv());
				this.netInfo.put("TxPackets", net.getPacketsSent());
				this.netInfo.put("RxPackets", net.getPacketsRecv());
			}
		} catch (Exception e) {
			this.sysProfilerFlag.put("network", false);
			ZonineLog.errPrintln("oshi get network info exception");
		}
		return this.netInfo;
	}
	
	/**
	 * disk monitor
	 */
	public JSONObject doDiskMonitor() {
		this.diskInfo.clear();
		
		if (this.sysProfilerFlag.containsKey("disk") && !this.sysProfilerFlag.get("disk")) {
			return diskInfo;
		}
		
		try {
			// disk stress
			List<HWDiskStore> list = this.hal.getDiskStores();

			// disk capacity
			FileSystem fileSystem = os.getFileSystem();
			// File stores are keyed by volume, or by "volume-" plus the store name when the volume
			// is empty, so they can be matched to the device keys built below.
			Map<String, JSONObject> fileSysInfoMap = new HashMap<>();
			for (OSFileStore fs : fileSystem.getFileStores()) {

				JSONObject json = new JSONObject();
				json.put("mount", fs.getMount());
				json.put("totalSpace", fs.getTotalSpace());
				json.put("freeSpace", fs.getFreeSpace());
				fileSysInfoMap.put(ZonineUtil.isEmptyString(fs.getVolume()) ? "volume-" + fs.getName() : fs.getVolume(), json);

			}

			// handle disk
			Map<String, JSONObject> diskInfoMap = new HashMap<>();
			for (HWDiskStore disk : list) {
				List<HWPartition> partitions = disk.getPartitions();

				// A disk with no partitions is keyed by its own name; otherwise each partition is
				// keyed by its identification and carries the byte counters of its whole disk.
				if (partitions.isEmpty()) {
					JSONObject json = new JSONObject();
					json.put("readBytes", disk.getReadBytes());
					json.put("writeBytes", disk.getWriteBytes());
					diskInfoMap.put(disk.getName(), json);
					continue;
				}

				for (HWPartition part : partitions) {
					JSONObject json = new JSONObject();
					json.put("readBytes", disk.getReadBytes());
					json.put("writeBytes", disk.getWriteBytes());
					diskInfoMap.put(part.getIdentification(), json);
				}
			}

			JSONArray diskArray = new JSONArray();
			long total = 0;
			long totalFree = 0;
			long totalUsed = 0;
			long totalReadBytes = 0;
			long totalWriteBytes = 0;
			for (Map.Entry<String, JSONObject> entry : fileSysInfoMap.entrySet()) {
				// This local is the per-device entry, not the field; file stores whose key has no
				// matching device are left out of the totals entirely.
				JSONObject diskInfo = diskInfoMap.get(entry.getKey());
				if (diskInfo == null) {
					continue;
				}
				JSONObject fileInfo = entry.getValue();

				long totalSpace = fileInfo.getLongValue("totalSpace");
				long freeSpace = fileInfo.getLongValue("freeSpace");
				// For example 1000 total and 250 free gives a usage of 75.0 before formatting.
				double usePercent = ((totalSpace - freeSpace) * 100.0) / (totalSpace);
				
				JSONObject diskObj = new JSONObject();
				diskObj.put("name", entry.getKey());
				diskObj.put("mountDir", fileInfo.getString("mount"));
				// Space figures are divided by 1024 per store before being added to the totals, so
				// each total is the sum of already-truncated values; "total" is then stored as a
				// string while the others stay numeric.
				diskObj.put("total", totalSpace / 1024);
				
				total += totalSpace / 1024;
				diskObj.put("free", freeSpace / 1024);
				totalFree += freeSpace / 1024;
				diskObj.put("used", (totalSpace - freeSpace) / 1024);
				totalUsed +=  (totalSpace - freeSpace) / 1024;
				
				diskObj.put("usage", ZonineProfilerAnalyzer.decimalFormat.format(usePercent) + "%");
				diskArray.add(diskObj);

				long readBytes = diskInfo.getLongValue("readBytes");
				totalReadBytes += readBytes;
				long writeBytes = diskInfo.getLongValue("writeBytes");
				totalWriteBytes += writeBytes;
			}
			this.diskInfo.put("diskInfos", diskArray);
			this.diskInfo.put("total", String.valueOf(total));
			this.diskInfo.put("totalFree", totalFree);
			this.diskInfo.put("totalUsed", totalUsed);
			this.diskInfo.put("totalReadBytes",  totalReadBytes);
			this.diskInfo.put("totalWriteBytes", totalWriteBytes);
			
			// using system call to get real disk information
			if (totalReadBytes <= 0 || totalWriteBytes <= 0) {
				readSysDiskStatInfo();	
			}
		} catch (Exception e) {
			ZonineUtil.catchException(e);
		}
		return this.diskInfo;
	}
	
	/**
	 * Reads /proc/diskstats through a "cat" child process, sums sectors read and written over all
	 * h, s or v disks, and writes both totals into the disk result field as bytes.
	 */
	public void readSysDiskStatInfo() {
		BufferedReader br = null;
		Matcher m = null;
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("cat /proc/diskstats");
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = null;
			long totalReadBytes = 0;
			long totalWriteBytes = 0;
			Map<String, String[]>  diskInfoMap = new HashMap<>();
			while ((str = br.readLine()) != null) {
				// Splitting on runs of whitespace drops the padding, so the device name is token 2
				// whatever number of statistic fields the kernel appends after it.
				String[] strArray = str.trim().split("\\s+");
				
				// Lines with fewer than 14 tokens lack the counters at tokens 5 and 9 and are
				// skipped.
				if (strArray.length < 14) {
					continue;
				}
				// 读取磁盘子分区信息 ，过滤非法分区
				m = partitionPattern.matcher(strArray[2]);
				// The partition test runs first because the disk pattern, used with find, would
				// also match a partition name such as "sda1".
				if (!m.find()) {
					m = diskPattern.matcher(strArray[2]);
					if (m.find()) {
						diskInfoMap.put(strArray[2], strArray);
					}
					continue;
				}

				// A disk that has partitions is removed from the pending whole-disk map so its
				// sectors are not counted twice; this relies on the disk line appearing before its
				// partitions.
				String prefix = strArray[2].substring(0, 3);
				if (diskInfoMap.containsKey(prefix)) {
					diskInfoMap.remove(prefix);
				}
				
				// Token 5 is sectors read and token 9 is sectors written.
				long diskReads = Long.parseLong(strArray[5]);
				long diskWrites = Long.parseLong(strArray[9]);
				// Each sector is taken as 512 bytes, so 10 sectors read adds 5120 to the read
				// total.
				totalReadBytes += diskReads * 512;
				totalWriteBytes += diskWrites * 512;
			}
			
			
			// Whole disks still in the map had no partition lines, so their own counters are added
			// here; for lines sda, sda1, sda2 and sdb, the sums cover sda1, sda2 and sdb.
			for (Map.Entry<String, String[]> entry : diskInfoMap.entrySet()) {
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
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					ZonineUtil.catchException(e);
				}
			}		
			if (p != null) {
				// The child process is destroyed whether or not reading succeeded.
				p.destroy();
			}
	
		}
	}
}
