/*
 * Called from an OkHttp response callback: a 2xx answer returns the whole body as bytes, and any
 * other answer posts the end of both the pull refresh and load-more to the UI thread and returns
 * null.
 */
package com.xk.span.zutuan.helper.net;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import okhttp3.Response;

/**
 * Reads the body of a list answer; a failed answer gives null and ends the list's refresh.
 */
public class ResponseParser {
    public static byte[] parse(Activity activity, Context context, final BGARefreshLayout refreshLayout,
                               Response response, byte[] request) throws IOException {
        if (response.isSuccessful()) {
            // bytes() reads the body to the end and closes it, so the body can be read only once.
            return response.body().bytes();
        }
        // With no Activity, both refresh indicators are left running.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.endRefreshing();
                    refreshLayout.endLoadingMore();
                }
            });
        }
        return null;
    }
}
