/*
 * Returns the first non-empty statistic from netStat-eth0 through eth3, falling back to netStat-lo
 * and then netStat-lo0.
 */
package com.zalvilor.zoninesdk.profier.filter;

import com.alibaba.fastjson.JSONObject;
import com.zalvilor.zoninesdk.ZonineUtil;

public class ZonineNetBaseFilter implements ZonineNetFilter {

    @Override
    public String doNetFilter(JSONObject item) {
        // 依次取eth0~eth3中第一个存在的网卡统计
        String netStat = null;
        for (int i = 0; i <= 3; i++) {
            netStat = item.getString("netStat-eth" + i);
            if (!ZonineUtil.isEmptyString(netStat)) {
                break;
            }
        }

        if (ZonineUtil.isEmptyString(netStat)) {
            netStat = item.getString("netStat-lo"); // 回退到本地回环网卡
            // lo0 is tried only when lo is null, so an empty lo value is returned as is; the
            // result can be null.
            if (netStat == null) {
                netStat = item.getString("netStat-lo0"); // 回退到本地回环网卡
            }
        }
        return netStat;
    }

}
