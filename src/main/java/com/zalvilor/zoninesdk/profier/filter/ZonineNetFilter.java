/*
 * Picks one network statistics string out of a JSON item.
 */
package com.zalvilor.zoninesdk.profier.filter;

import com.alibaba.fastjson.JSONObject;

public interface ZonineNetFilter {
	
	public String doNetFilter(JSONObject item);

}
