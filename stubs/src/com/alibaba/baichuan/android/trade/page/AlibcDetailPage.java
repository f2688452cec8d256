// Stand-in for the Alibaba Baichuan trade SDK's item detail page (not served): holds the item id.
package com.alibaba.baichuan.android.trade.page;

public class AlibcDetailPage extends AlibcPage {
    private final String itemId;

    public AlibcDetailPage(String itemId) {
        super("https://item.taobao.com/item.htm?id=" + itemId);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
