/*
 * Holds the description of one server zone, with chainable setters, and converts it to and from a
 * fastjson object. The integer flags start at -1 to mean unset. toJson leaves out unset flags and
 * empty strings, and writes huidu, newZone, open and welcome as booleans that are true only for 1.
 * fromJson reads those booleans back as 1 or 0 and sets only the keys present in the input, so
 * absent keys keep their defaults.
 */
package com.zalvilor.zoninesdk.util;

import com.alibaba.fastjson.JSONObject;
import com.zalvilor.zoninesdk.ZonineUtil;

public class ServerInfo {

    //服务器ID
    private String zoneID;
    // 显示名称
    private String zoneName;
    // 服务器ip
    private String host;
    // web接口ip
    private String webHost;
    /**
     * A value of -1 marks the field as unset; toJson skips any of these int fields below zero.
     */
    private int zoneType = -1;
    private int huidu = -1;
    // 是否新开区
    private int newZone = -1;
    // 每个区服的状态
    private int nowState= -1;
    // 是否开放
    private int open = -1;
    // 后台控制欢迎
    private int welcome = -1;
    // 服务器开服时间
    private int createTime;

    public String getHost() {
        return host;
    }

    /**
     * Each setter returns this, so calls chain, e.g. new ServerInfo().setZoneID(id).setHost(h).
     */
    public ServerInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public int getHuidu() {
        return huidu;
    }

    public ServerInfo setHuidu(int huidu) {
        this.huidu = huidu;
        return this;
    }

    public int getNewZone() {
        return newZone;
    }

    public ServerInfo setNewZone(int newZone) {
        this.newZone = newZone;
        return this;
    }

    public int getNowState() {
        return nowState;
    }

    public ServerInfo setNowState(int nowState) {
        this.nowState = nowState;
        return this;
    }

    public int getOpen() {
        return open;
    }

    public ServerInfo setOpen(int open) {
        this.open = open;
        return this;
    }

    public int getWelcome() {
        return welcome;
    }

    public ServerInfo setWelcome(int welcome) {
        this.welcome = welcome;
        return this;
    }

    public String getZoneID() {
        return zoneID;
    }

    public ServerInfo setZoneID(String zoneID) {
        this.zoneID = zoneID;
        return this;
    }

    public String getZoneName() {
        return zoneName;
    }

    public ServerInfo setZoneName(String zoneName) {
        this.zoneName = zoneName;
        return this;
    }

    public int getZoneType() {
        return zoneType;
    }

    public ServerInfo setZoneType(int zoneType) {
        this.zoneType = zoneType;
        return this;
    }

    public String getWebHost() {
        return webHost;
    }

    public ServerInfo setWebHost(String webHost) {
        this.webHost = webHost;
        return this;
    }

    public int getCreateTime() {
        return createTime;
    }

    public ServerInfo setCreateTime(int createTime) {
        this.createTime = createTime;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Unlike every other field, zoneID is put with no check for null or empty.
        json.put("zoneID", zoneID);
        if (!ZonineUtil.isEmptyString(zoneName))
            json.put("zoneName", zoneName);
        if (!ZonineUtil.isEmptyString(host))
            json.put("host", host);
        if (!ZonineUtil.isEmptyString(webHost))
            json.put("webHost", webHost);
        if (zoneType >= 0)
            json.put("zoneType", zoneType);
        // Any non-negative value other than 1, e.g. 2, is written as false, so the number itself
        // is lost on a round trip through fromJson.
        if (huidu >= 0)
            json.put("huidu", huidu == 1);
        if (newZone >= 0)
            json.put("newZone", newZone ==1);
        if (nowState >= 0)
            json.put("nowState", nowState);
        if (open >= 0)
            json.put("open", open ==1);
        if (welcome >= 0)
            json.put("welcome", welcome == 1);
        // Uses > 0 rather than >= 0, so the default 0 is never written.
        if (createTime > 0)
            json.put("createTime", createTime );

        return json;
    }

    public String toJSONString() {
        // Goes through toJson, so the same rules for leaving out fields apply to the string.
        return toJson().toJSONString();
    }

    /**
     * Only keys found in the parsed object are copied. Missing ones leave strings null, flags at
     * -1 and createTime at 0, which matches what toJson would leave out.
     */
    public static ServerInfo fromJson(String value) {
        JSONObject json = JSONObject.parseObject(value);
        ServerInfo obj = new ServerInfo();
        if (json.containsKey("zoneID"))
            obj.setZoneID(json.getString("zoneID"));
        if (json.containsKey("zoneName"))
            obj.setZoneName(json.getString("zoneName"));
        if (json.containsKey("host"))
            obj.setHost(json.getString("host"));
        if (json.containsKey("webHost"))
            obj.setWebHost(json.getString("webHost"));
        if (json.containsKey("zoneType"))
            obj.setZoneType(json.getIntValue("zoneType"));
        // A boolean true is stored as 1 and false as 0, the reverse of the mapping in toJson.
        if (json.containsKey("huidu"))
            obj.setHuidu(json.getBooleanValue("huidu")?1:0);
        if (json.containsKey("newZone"))
            obj.setNewZone(json.getBooleanValue("newZone")?1:0);
        if (json.containsKey("nowState"))
            obj.setNowState(json.getIntValue("nowState"));
        if (json.containsKey("open"))
            obj.setOpen(json.getBooleanValue("open")?1:0);
        if (json.containsKey("welcome"))
            obj.setWelcome(json.getBooleanValue("welcome")?1:0);
        if (json.containsKey("createTime"))
            obj.setCreateTime(json.getIntValue("createTime") );

        return obj;
    }
}
