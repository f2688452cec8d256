/*
 * Overrides getPageUrl. The first non-null of three link extras wins, checked in a fixed order;
 * otherwise a coupon address is built from the ActivityId, Nid and Pid extras.
 */
package com.xk.span.zutuan.ui.activity;

import android.content.Intent;

/**
 * The coupon page: the link its extras carry, or the coupon link made from ActivityId, Nid and Pid.
 */
public class LingQuanActivity extends BaseWebViewActivity {
    @Override
    protected String getPageUrl() {
        Intent intent = getIntent();
        for (String key : new String[]{"twoTickUrl", "clickUrl", "ds_item_click"}) {
            if (intent.getStringExtra(key) != null) {
                return intent.getStringExtra(key);
            }
        }
        // An id extra that is absent is concatenated as the text "null".
        return "http://uland.taobao.com/coupon/edetail?activityId=" + intent.getStringExtra("ActivityId")
                + "&itemId=" + intent.getStringExtra("Nid") + "&pid=" + intent.getStringExtra("Pid");
    }
}
