/*
 * Reads JVM and process metrics from the platform MXBeans: process CPU usage, processor count,
 * physical memory, heap figures, thread count and garbage collection totals. getCpuUsage and getGc
 * keep state, each returning the change since its previous call and storing the new reading, so
 * the caller's call interval sets the measured window. The monitor is a lazily created singleton
 * whose beans are fetched once in the constructor.
 */
package com.zalvilor.zoninesdk.profier;

import com.zalvilor.zoninesdk.ZonineLog;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;

/**
 * jvm接口服务
 *  
 */
public class ZonineJVMMonitor {
	
	private final MBeanServer server;
	/**
	 * Null when the proxy could not be created; the CPU, processor and physical memory getters
	 * then return -1.
	 */
	private final OperatingSystemMXBean osm;
	private final RuntimeMXBean runtimeMXBean;
	private final ThreadMXBean threadMXBean;

	private final List<GarbageCollectorMXBean> garbageCollectorMXBeans;
	private long preUpTime = 0L;
	private long preCpuTime = 0L;
	/**
	 * Raw GC totals from the previous getGc call; starting at zero makes the first call return
	 * totals since JVM start.
	 */
	private long[] lastGcInfo = new long[]{0,0,0,0};
	
	/**
	 * Collector names sort each bean into young or full; a name in neither set is logged and left
	 * out of the totals.
	 */
	private static Set<String> SUN_JDK_YOUNG_GC_NAMES = new HashSet<String>();

	private static Set<String> SUN_JDK_FULL_GC_NAMES = new HashSet<String>();

	static {
		SUN_JDK_YOUNG_GC_NAMES.add("G1 Young Generation");
		SUN_JDK_YOUNG_GC_NAMES.add("Copy");
		SUN_JDK_YOUNG_GC_NAMES.add("ParNew");
		SUN_JDK_YOUNG_GC_NAMES.add("PS Scavenge");
		 
		SUN_JDK_FULL_GC_NAMES.add("G1 Old Generation");
		SUN_JDK_FULL_GC_NAMES.add("MarkSweepCompact");
		SUN_JDK_FULL_GC_NAMES.add("PS MarkSweep");
		SUN_JDK_FULL_GC_NAMES.add("ConcurrentMarkSweep");
	}

	private static ZonineJVMMonitor instance = null;

	public static ZonineJVMMonitor getInstance() {
		if (null == instance) {
			instance = new ZonineJVMMonitor();
		}
		return instance;
	}

	private ZonineJVMMonitor() {
		server = ManagementFactory.getPlatformMBeanServer();
		runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		threadMXBean = ManagementFactory.getThreadMXBean();
		garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
		OperatingSystemMXBean _inst = null;
		try {
			_inst = ManagementFactory.newPlatformMXBeanProxy(server,
					ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME,
					OperatingSystemMXBean.class);
		} catch (IOException e) {
			e.printStackTrace();
		}

		osm = _inst;
		// Baseline taken at construction, so the first getCpuUsage measures from here.
		preUpTime = ManagementFactory.getRuntimeMXBean().getUptime();
		if (osm != null) {
			preCpuTime = osm.getProcessCpuTime();
		}
	}

	/**
	 * 获取当前CPU占用
	 * 
	 * @return
	 */
	public double getCpuUsage() {
		if (osm == null) {
			return -1.0d;
		}
		long _nowCpuTime = osm.getProcessCpuTime();
		// A negative process CPU time means the value is unavailable.
		if (_nowCpuTime < 0) {
			return -1.0d;
		}
		long _nowUpTime = runtimeMXBean.getUptime();
		long elapseCpuTime = _nowCpuTime - preCpuTime;
		long elapseTime = _nowUpTime - preUpTime;
		// Two calls within the same millisecond give 0 elapsed; -1 is returned and the baseline
		// kept, so the next call covers the longer span.
		if (elapseTime <= 0) {
			return -1.0d;
		}
		// Process CPU time is in nanoseconds and uptime in milliseconds, so uptime is scaled by
		// 1e6; the result is a 0 to 1 fraction of all processors' time.
		double cpuUsage = elapseCpuTime / (elapseTime * 1000000d * osm.getAvailableProcessors());

		// Example: 2000 ms elapsed, 4 processors and 4e9 ns of CPU give 4e9 / (2000 * 1e6 * 4) =
		// 0.5.
		preCpuTime = _nowCpuTime;
		preUpTime = _nowUpTime;
		return cpuUsage;
	}

	/**
	 * 获取可用处理器数量
	 * 
	 * @return
	 */
	public int getAvailableProcessors() {
		if (osm == null) {
			return -1;
		}
		return osm.getAvailableProcessors();
	}

	/**
	 * 获取当前物理内存上限
	 * @return
	 */
	public long getTotalPhysicalMemory() {
		if (osm == null) {
			return -1L;
		}
		return osm.getTotalPhysicalMemorySize();
	}

	/**
	 * 获取当前已用内存
	 * 
	 * @return 
	 */
	public double getUsedMemoryMB() {
		// Bytes divided by 1024; example: 2,097,152 bytes in use gives 2048.0.
		return (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())*1.0/(1024);
	}

	/**
	 * 获取当前空闲内存
	 * 
	 * @return 
	 */
	public double getFreeMemoryMB() {
		// Heap not yet allocated up to the maximum plus free space inside the allocated heap,
		// divided by 1024.
		return (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()+Runtime.getRuntime().freeMemory())*1.0/(1024);
	}

	/**
	 * 获取内存总数
	 * 
	 * @return
	 */
	public double getTotalMemoryMB() {
		return Runtime.getRuntime().maxMemory()*1.0/(1024);
	}
	
	/**
	 * 获取线程总数
	 * @return
	 */
	public long getThreadCount(){
		return threadMXBean.getThreadCount();
	}

	/**
	 * @return 返回gc信息<br>
	 * 0-新生代GC数量(自上次调用以来)<br>
	 * 1-新生代GC耗费的时间(自上次调用以来)<br>
	 * 2-全量GC数量(自上次调用以来)<br>
	 * 3-全量GC耗费的时间(自上次调用以来)<br>
	 */
	public long[] getGc() {
		long[] gcData = new long[4];
		for (GarbageCollectorMXBean gc : garbageCollectorMXBeans) {
			if (SUN_JDK_YOUNG_GC_NAMES.contains(gc.getName())) {
				// Counts and times add up across all collectors of the same class.
				gcData[0] += gc.getCollectionCount();
				gcData[1] += gc.getCollectionTime();
				continue;
			}
			
			if (SUN_JDK_FULL_GC_NAMES.contains(gc.getName())) {
				gcData[2] += gc.getCollectionCount();
				gcData[3] += gc.getCollectionTime();
				continue;
			}
			ZonineLog.warnPrintln("Unknown gc name:[{}]", gc.getName());
		}
		//转换为增量数据
		long temp;
		// Each slot becomes current minus previous total and the raw total is saved; example:
		// young count 10 then 14 makes the second call return 4.
		for(int i = 0;i < gcData.length;i ++){
			temp = gcData[i];
			gcData[i] -= lastGcInfo[i];
			lastGcInfo[i] = temp;
		}
		
		return gcData;
	}
}
