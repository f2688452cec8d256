// Stand-in for the Alibaba Baichuan trade SDK's global settings (not served): stores the taoke
// params it is given.
package com.alibaba.baichuan.android.trade;

import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;

public class AlibcTradeSDK {

    /** The params from the last setTaokeParams call, or null. */
    public static AlibcTaokeParams taokeParams;

    public static void setTaokeParams(AlibcTaokeParams params) {
        taokeParams = params;
    }
}
