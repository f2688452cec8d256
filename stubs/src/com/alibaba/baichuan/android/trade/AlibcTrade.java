// Stand-in for the Alibaba Baichuan trade SDK's page opener (not served): show() opens nothing,
// records what it was asked to open and reports success to the callback at once.
package com.alibaba.baichuan.android.trade;

import android.app.Activity;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlibcTrade {

    /** Every page passed to show(), oldest first. */
    public static final List<AlibcBasePage> shownPages = new ArrayList<>();

    /** The arguments of the last show() call (null before any). */
    public static AlibcBasePage lastPage;
    public static AlibcShowParams lastShowParams;
    public static AlibcTaokeParams lastTaokeParams;
    public static Map<String, String> lastExParams;

    public static void show(Activity activity, AlibcBasePage page, AlibcShowParams showParams,
                            AlibcTaokeParams taokeParams, Map<String, String> exParams,
                            AlibcTradeCallback callback) {
        shownPages.add(page);
        lastPage = page;
        lastShowParams = showParams;
        lastTaokeParams = taokeParams;
        lastExParams = exParams;
        if (callback != null) {
            // This stub reports success at once with an empty result, though no page was opened.
            // The Baichuan SDK calls back only when the opened page flow ends, and may call
            // onFailure.
            callback.onTradeSuccess(new AlibcTradeResult());
        }
    }

    /** Clears the record of opened pages (for tests). */
    public static void reset() {
        shownPages.clear();
        lastPage = null;
        lastShowParams = null;
        lastTaokeParams = null;
        lastExParams = null;
    }
}
