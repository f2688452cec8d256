// Stand-in for the Alibaba Baichuan trade SDK's "my orders" page (not served): holds its options.
package com.alibaba.baichuan.android.trade.page;

public class AlibcMyOrdersPage extends AlibcBasePage {
    private final int status;
    private final boolean allOrder;

    public AlibcMyOrdersPage(int status, boolean allOrder) {
        this.status = status;
        this.allOrder = allOrder;
    }

    public int getStatus() {
        return status;
    }

    public boolean isAllOrder() {
        return allOrder;
    }
}
