/*
 * Fixed set of server kinds, each constant holding a short lowercase label that getName returns
 * unchanged.
 */
package com.zalvilor.zoninesdk.profier;

/**
 * 硬件类型
 * 
 */
public enum HdwareType {
	GAME_SERVER("game"),
	AUTH_SERVER("auth"),
	PLATFORM_SERVER("platform"),
	PUSH_SERVER("push"),
	GM_SERVER("gm"),
	ZONINE_SERVER("zonine"),
	CDK_SERVER("cdk"),
	TRANSLATOR_SERVER("translator");
	
	String hdwareName;
	
	HdwareType(String hdwareName){
		this.hdwareName = hdwareName;
	}
	
	public String getName(){
		return this.hdwareName;
	}
}
