// Stand-in for the Alibaba Baichuan trade SDK's page display options (not served): holds them.
package com.alibaba.baichuan.android.trade.model;

public class AlibcShowParams {
    private final OpenType openType;
    private final boolean isClose;

    public AlibcShowParams(OpenType openType, boolean isClose) {
        this.openType = openType;
        this.isClose = isClose;
    }

    public OpenType getOpenType() {
        return openType;
    }

    public boolean isClose() {
        return isClose;
    }
}
