// Stand-in for the Alibaba Baichuan trade SDK's base page type (not served).
package com.alibaba.baichuan.android.trade.page;

public abstract class AlibcBasePage {

    /** The address the page stands for, or null for pages that have none (orders, cart). */
    public String getUrl() {
        return null;
    }
}
