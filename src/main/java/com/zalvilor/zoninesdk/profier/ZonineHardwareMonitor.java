/*
 * Gathers host CPU, memory, network and disk figures into one report per call and sends it either
 * as nested JSON or as a delimited line, depending on the SDK's report mode. A file lock taken
 * through init/tryLock gates all reporting: doHardwareMonitor returns early unless this process
 * holds the lock on the shared file. The last_* fields keep the cumulative counters seen on the
 * previous call so each report carries per-interval deltas, and both report paths read and update
 * them. The monitor is a lazily created singleton, and close releases the lock and its channel.
 */
package com.zalvilor.zoninesdk.profier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvilor.zoninesdk.ReportClient;
import com.zalvilor.zoninesdk.ZonineLog;
import com.zalvilor.zoninesdk.ZonineSDK;
import com.zalvilor.zoninesdk.ZonineUtil;
import com.zalvilor.zoninesdk.datamanager.DataType;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * 监控服务硬件状态
 * 
 */
public class ZonineHardwareMonitor {

	/** cpu信息格式化 */
	static DecimalFormat decimalFormat = new DecimalFormat("0.000");
	
	/**
	 * Lock file path on non-Windows hosts; tryLock switches to a C: drive path when os.name
	 * contains "windows".
	 */
	static final String LOCK_FILE = "/tmp/zonine_lock_file";
	/**
	 * Cumulative counters from the previous report; 0 means no earlier sample, so the first
	 * network deltas are sent as 0 and the first disk deltas are omitted.
	 */
	private long last_txBytes = 0;
	private long last_rxBytes = 0;
	private long last_txPackets = 0;
	private long last_rxPackets = 0;
	
	private long last_disk_readBytes = 0;
	private long last_disk_writeBytes = 0;
	
	/**
	 * Channel and lock stay open for the life of the monitor, since closing the channel releases
	 * the lock; a non-null fileLock is what enables reporting.
	 */
	private FileChannel fileChannel;
	private FileLock fileLock;
	
	/**主机说明名称*/
	private String hdwareName;
	
	private static ZonineHardwareMonitor instance = null;
	
	/**
	 * Creates the single instance on the first call; later calls return the same object.
	 */
	public static ZonineHardwareMonitor getInstance(){
		if(null == instance){
			instance = new ZonineHardwareMonitor();
		}
		return instance;
	}
	
	private ZonineHardwareMonitor(){
		
	}
	
	/**
	 * Returns true whether or not the lock was obtained; a failed lock shows only in the log and
	 * in doHardwareMonitor silently skipping every report.
	 */
	public boolean init(){
		//尝试锁定文件，防止同一硬件重复监控
		tryLock();
		
		ZonineLog.logPrintln("zonine dardware monitor init success");
		return true;
	}
	
	/**
	 * 尝试锁定文件
	 */
	public void tryLock(){
		// An already held lock makes repeated calls do nothing.
		if(fileLock != null)
			return;
		try {
			String fileName = LOCK_FILE;
			
			Properties prop = System.getProperties();
			String os = prop.getProperty("os.name");
			if (os.toLowerCase().contains("windows")){
			    fileName = "C:\\zonine_lock_file";
			}
			          
			// Opens the lock file in read-write mode, creating it if absent.
			RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
			fileChannel = raf.getChannel();
			int times = 0;
			// Up to three tryLock attempts back to back with no pause; tryLock gives null when
			// another process holds the lock.
			while(true){
				times ++; 
	            //试图获取锁
				fileLock = fileChannel.tryLock();
				// Attempts 1 and 2 retry on failure; after the third the loop logs the failure and
				// exits with fileLock still null.
				if(fileLock == null && times < 3){
					continue ;
				}
				if(fileLock != null){
					ZonineLog.logPrintln("ZonineHardwareMonitor lock file success");
				}else{
					ZonineLog.logPrintln("ZonineHardwareMonitor lock file failed");
				}
				break;
			}
		}catch(Exception e){
			close();
			ZonineUtil.catchException(e);
		}finally{
			// Without a lock the channel is closed so the file is not held open, and fileLock
			// stays null so a later tryLock starts over.
			if (fileLock == null ) {
				if(fileChannel != null){
					try {
						fileChannel.close();
					} catch (IOException e) {
						ZonineUtil.catchException(e);
					}
				}
			}
		}
	}
	
	/**
	 * 主机硬件监控
	 * @param cpuInfo
	 * @param memInfo
	 * @param netInfo
	 */
	public void doHardwareMonitor(JSONObject cpuInfo, JSONObject memInfo, JSONObject netInfo){
		// Without the lock the samples are ignored and the last_* counters are not advanced.
		if(fileLock == null)//获取不到锁不执行监控
			return;
		try {
			// A configured name wins; otherwise the COMPUTERNAME then HOSTNAME environment
			// variables are tried, and serverName stays null when neither is defined.
			String serverName = hdwareName;
			if(ZonineUtil.isEmptyString(hdwareName)){
				serverName = System.getenv("COMPUTERNAME");
				if (serverName == null) {
				    serverName = System.getenv("HOSTNAME");
				}
			}
			
			// Report format is chosen on every call from the SDK setting.
			if(ZonineSDK.getInstance().isReportJson()){
				reportHardwareInfoJson(cpuInfo, memInfo, netInfo, serverName);
			}else{
				reportHardwareInfo(cpuInfo, memInfo, netInfo, serverName);
			}
		}catch(Exception e){
			ZonineUtil.catchException(e);
		}
	}
	
	/**
	 * Builds cpuInfo, memInfo, netInfo and diskInfo sections, each only when its input is present,
	 * plus basicInfo, gameId and ts, then hands the serialized string to hdwareDataReport.
	 */
	private void reportHardwareInfoJson(JSONObject cpuInfo, JSONObject memInfo, JSONObject netInfo, String serverName){
		JSONObject report = new JSONObject();
		JSONObject basicInfo = new JSONObject();
		if(cpuInfo != null){
			double occupy = 0;
			double sys = 0;
			double user = 0;
			double total = 0;
			
			JSONObject subCpu = new JSONObject();
			// Per-core keys are numbered from 1 as occupy-i, sys-i, user-i and idle-i; the loop
			// stops at the first missing occupy index, so size() is only an upper bound (2 cores
			// give 8 keys, i runs 1 and 2, and breaks at 3).
			for(int i = 1;i <= cpuInfo.size();i ++){
				String name = "occupy-"+i;
				if(!cpuInfo.containsKey(name)){
					break;
				}
				double occupyData = cpuInfo.getDouble(name);
				occupy += occupyData;
				
				// The sys and user figures are summed as they are; total adds each core's occupy and
				// idle figures.
				double sysData = cpuInfo.getDouble("sys-"+i);
				sys += sysData;
				
				double userData = cpuInfo.getDouble("user-"+i);
				user += userData;
				
				double idleData = cpuInfo.getDouble("idle-"+i);
				total += occupyData + idleData;
				
				subCpu.put("cpu-"+i, decimalFormat.format(occupyData));
			}
			JSONObject cpuInfoPara = new JSONObject();
			cpuInfoPara.put("subCpu", subCpu);
			// Example: core 1 occupy 0.25 idle 0.75 and core 2 occupy 0.5 idle 0.5 give occupy
			// "0.750" and total "2.000".
			cpuInfoPara.put("occupy", decimalFormat.format(occupy));
			cpuInfoPara.put("sys", decimalFormat.format(sys));
			cpuInfoPara.put("usr", decimalFormat.format(user));
			cpuInfoPara.put("total", decimalFormat.format(total));
			report.put("cpuInfo", cpuInfoPara);
		}
		
		//内存信息
		if(memInfo != null){
			JSONObject memJson = new JSONObject();	
			// Memory values are copied as strings; sigarTotal appears both in basicInfo.memory and
			// in memInfo.total.
			basicInfo.put("memory", memInfo.getString("sigarTotal"));
			memJson.put("used", memInfo.getString("sigarUsed"));
			memJson.put("total", memInfo.getString("sigarTotal"));
			memJson.put("free", memInfo.getString("sigarFree"));
			report.put("memInfo", memJson);
		}
		
		//网络数据
		if(netInfo != null && netInfo.containsKey("TxBytes") && netInfo.containsKey("RxBytes")){
			basicInfo.put("mac", netInfo.getString("hwaddr"));
			basicInfo.put("ip", netInfo.getString("address"));
			
			JSONObject netJson = new JSONObject();
			//距上次上报的收发数据量增量
			long txBytes = netInfo.getLong("TxBytes");
			long rxBytes = netInfo.getLong("RxBytes");
			long tx = 0;
			long rx = 0;
			
			// Delta is taken only once a previous sample exists; example: previous 1000, now 1500
			// gives tx 500.
			if(last_txBytes > 0){
				tx = txBytes - last_txBytes;
			}
			if(last_rxBytes > 0){
				rx = rxBytes - last_rxBytes;
			}
			// Stored after the delta so the next call diffs against this sample.
			last_txBytes = txBytes;
			last_rxBytes = rxBytes;
			
			netJson.put("txBytes", tx);
			netJson.put("rxBytes", rx);
			
			//距上次上报的收发数据包增量
			long txPackets = netInfo.getLong("TxPackets");
			long rxPackets = netInfo.getLong("RxPackets");
			
			long txp = 0;
			long rxp = 0;
			
			if(last_txPackets > 0){
				txp = txPackets - last_txPackets;
			}
			if(last_rxPackets > 0){
				rxp = rxPackets - last_rxPackets;
			}
			last_txPackets = txPackets;
			last_rxPackets = rxPackets;
			
			netJson.put("txPacket", txp);
			netJson.put("rxPacket", rxp);
			
			report.put("netInfo", netJson);
		}
		
		//磁盘信息
		JSONObject diskInfo = ZonineOSHISysProfiler.getInstance().doDiskMonitor();
		if(diskInfo != null){
			basicInfo.put("disk", diskInfo.getString("total"));
			long tmpReadBytes = diskInfo.getLongValue("totalReadBytes");
			long tmpWriteBytes = diskInfo.getLongValue("totalWriteBytes");
			// Only readBytes and writeBytes remain in the report, and they appear from the second
			// report onward.
			diskInfo.remove("totalReadBytes");
			diskInfo.remove("totalWriteBytes");
			
			if(last_disk_readBytes > 0){
				long readBytes = tmpReadBytes - last_disk_readBytes;
				diskInfo.put("readBytes", readBytes);
			}
			last_disk_readBytes = tmpReadBytes;
			
			if(last_disk_writeBytes > 0){
				long writeBytes = tmpWriteBytes - last_disk_writeBytes;
				diskInfo.put("writeBytes", writeBytes);
			}
			last_disk_writeBytes = tmpWriteBytes;
			
			report.put("diskInfo", diskInfo);
		}
		
		basicInfo.put("hostname", serverName);
		report.put("basicInfo", basicInfo);
		
		report.put("gameId", ZonineSDK.getInstance().getGameId());
		report.put("ts", ZonineUtil.formatNowTime());
		
		ZonineSDK.getInstance().hdwareDataReport(report.toJSONString());
	}
	
	/**
	 * 硬件信息上报
	 * @param cpuInfo
	 * @param memInfo
	 * @param netInfo
	 */
	private void reportHardwareInfo(JSONObject cpuInfo, JSONObject memInfo, JSONObject netInfo, String serverName){
		// Slot layout: 0 disk total, 1 memory total, 2 mac, 3 ip, 4 host, 5-7 memory
		// total/used/free, 8-11 tx/rx packet then byte deltas, 12-16 cpu
		// total/sys/user/occupy/per-core list, 17-21 disk total/free/used/write/read, 22-24 first
		// three partitions, 25 remaining partitions.
		int baseCount = 26;
		
		Object[] hdwareInfos = new Object[baseCount];
		hdwareInfos[4] = serverName;
		//cpu信息
		if(cpuInfo != null){
			double occupy = 0;
			
			double sys = 0;
			double user = 0;
			double total = 0;
			
			StringJoiner sj = new StringJoiner(";");
			for(int i = 1;i <= cpuInfo.size();i ++){
				String name = "occupy-"+i;
				if(!cpuInfo.containsKey(name)){
					break;
				}
				double occupyData = cpuInfo.getDouble(name);
				occupy += occupyData;
				
				double sysData = cpuInfo.getDouble("sys-"+i);
				sys += sysData;
				
				double userData = cpuInfo.getDouble("user-"+i);
				user += userData;
				
				double idleData = cpuInfo.getDouble("idle-"+i);
				total += occupyData + idleData;
				
				// Per-core entries join as "cpu-1,0.250;cpu-2,0.500".
				sj.add("cpu-"+i+","+decimalFormat.format(occupyData));
			}
			//总使用率
			hdwareInfos[12] = decimalFormat.format(total);
			hdwareInfos[13] = decimalFormat.format(sys);
			hdwareInfos[14] = decimalFormat.format(user);
			hdwareInfos[15] = decimalFormat.format(occupy);
			hdwareInfos[16] = sj.toString();
		}
		
		//内存信息
		if(memInfo != null){
			hdwareInfos[1] = memInfo.getString("sigarTotal");
			hdwareInfos[5] = memInfo.getString("sigarTotal");
			hdwareInfos[6] = memInfo.getString("sigarUsed");
			hdwareInfos[7] = memInfo.getString("sigarFree");
		}
		
		//网络数据
		if(netInfo != null && netInfo.containsKey("TxBytes") && netInfo.containsKey("RxBytes")){
			hdwareInfos[2] = netInfo.getString("hwaddr");//mac地址
			hdwareInfos[3] = netInfo.getString("address");//ip地址
			//距上次上报的收发数据量增量
			long txBytes = netInfo.getLong("TxBytes");
			long rxBytes = netInfo.getLong("RxBytes");
			long tx = 0;
			long rx = 0;
			
			if(last_txBytes > 0){
				tx = txBytes - last_txBytes;
			}
			if(last_rxBytes > 0){
				rx = rxBytes - last_rxBytes;
			}
			last_txBytes = txBytes;
			last_rxBytes = rxBytes;
			
			//距上次上报的收发数据包增量
			long txPackets = netInfo.getLong("TxPackets");
			long rxPackets = netInfo.getLong("RxPackets");
			
			long txp = 0;
			long rxp = 0;
			
			if(last_txPackets > 0){
				txp = txPackets - last_txPackets;
			}
			if(last_rxPackets > 0){
				rxp = rxPackets - last_rxPackets;
			}
			last_txPackets = txPackets;
			last_rxPackets = rxPackets;
			// Packet deltas go into slots 8 and 9, ahead of byte deltas in 10 and 11.
			hdwareInfos[8] = txp;
			hdwareInfos[9] = rxp;
			hdwareInfos[10] = tx;
			hdwareInfos[11] = rx;
		}
		
		//磁盘信息
		JSONObject diskInfo = ZonineOSHISysProfiler.getInstance().doDiskMonitor();
		if(diskInfo != null){
			hdwareInfos[0] = diskInfo.getString("total");
			
			long tmpReadBytes = diskInfo.getLongValue("totalReadBytes");
			long tmpWriteBytes = diskInfo.getLongValue("totalWriteBytes");
			diskInfo.remove("totalReadBytes");
			diskInfo.remove("totalWriteBytes");
			
			if(last_disk_readBytes > 0){
				long readBytes = tmpReadBytes - last_disk_readBytes;
				diskInfo.put("readBytes", readBytes);
			}
			last_disk_readBytes = tmpReadBytes;
			
			if(last_disk_writeBytes > 0){
				long writeBytes = tmpWriteBytes - last_disk_writeBytes;
				diskInfo.put("writeBytes", writeBytes);
			}
			last_disk_writeBytes = tmpWriteBytes;
			
			// getLongValue yields 0 for a missing key, so slots 20 and 21 are 0 on the first
			// report when no deltas were added.
			hdwareInfos[17] = diskInfo.getLongValue("total");
			hdwareInfos[18] = diskInfo.getLongValue("totalFree");
			hdwareInfos[19] = diskInfo.getLongValue("totalUsed");
			hdwareInfos[20] = diskInfo.getLongValue("writeBytes");
			hdwareInfos[21] = diskInfo.getLongValue("readBytes");
			
			JSONArray array = diskInfo.getJSONArray("diskInfos");
			// Starting at 21 with pre-increment puts the first three partitions in slots 22, 23
			// and 24, each formatted "total,used,free,usage,name,mountDir".
			int count = 21;
			StringJoiner outter = new StringJoiner(";");
			for(int i = 0;i < array.size();i ++){
				JSONObject obj = array.getJSONObject(i);
				StringBuilder sb = new StringBuilder();
				sb.append(obj.getLongValue("total")).append(",");
				sb.append(obj.getLongValue("used")).append(",");
				sb.append(obj.getLongValue("free")).append(",");
				sb.append(obj.getString("usage")).append(",");
				sb.append(obj.getString("name")).append(",");
				sb.append(obj.getString("mountDir"));
				
				String info = sb.toString();
				// Fourth partition onward is joined with ';' into slot 25.
				if(i < 3){
					hdwareInfos[++count] = info;
				}else{
					outter.add(info);
				}
			}
			
			// Pads unused partition slots with empty strings; with one partition count is 22 after
			// the loop, so 23 and 24 are filled.
			while(count < 24){
				hdwareInfos[++count] = "";
			}
			
			hdwareInfos[25] = outter.length() > 0?outter.toString():"";
		}
		
		//表头内容
		StringJoiner sj = ZonineUtil.createZonineLogHeader(DataType.HDWARE_MONITOR_DATA,"HardwareData",ZonineUtil.formatNowTime());
		// Slots never set, for example CPU slots when cpuInfo is null, print as the text "null".
		for(Object val : hdwareInfos){
			sj.add(String.valueOf(val));
		}
		
		ReportClient.getInstance().monitorReport(sj.toString());
	}

	/**
	 * Releases the lock before its channel; failures go to catchException.
	 */
	public void close(){
		try {
			if(fileLock != null)
				fileLock.close();
			
			if(fileChannel != null)
				fileChannel.close();
		}catch(Exception e){
			ZonineUtil.catchException(e);
		}

	}

	public String getHdwareName() {
		return hdwareName;
	}

	/**
	 * Name reported as hostname; an empty value per isEmptyString falls back to the environment
	 * variables.
	 */
	public void setHdwareName(String hdwareName) {
		this.hdwareName = hdwareName;
	}
	
}
