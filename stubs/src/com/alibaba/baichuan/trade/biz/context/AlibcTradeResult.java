// Stand-in for the Alibaba Baichuan trade SDK's trade result (not served): carries nothing.
package com.alibaba.baichuan.trade.biz.context;

public class AlibcTradeResult {
}
