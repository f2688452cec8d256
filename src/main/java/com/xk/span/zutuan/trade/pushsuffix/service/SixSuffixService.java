/*
 * Two static helpers. start posts a login request on the default EventBus when needLogin is true
 * and otherwise returns at once. setEnabled writes the suffix flag under its preference key and
 * file.
 */
package com.xk.span.zutuan.trade.pushsuffix.service;

import android.content.Context;

import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.helper.LoginEvents;
import com.xk.span.zutuan.helper.PrefUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs before an item is routed: asks for sign-in when needed, and keeps the suffix flag.
 */
public class SixSuffixService {
    public static void start(Context context, boolean needLogin) {
        if (needLogin) {
            // Nothing is returned, so a caller cannot tell from this call whether a sign-in
            // happened; only subscribers to LoginRequestEvent react.
            EventBus.getDefault().post(new LoginEvents.LoginRequestEvent());
        }
    }

    public static void setEnabled(Context context, boolean enabled) {
        PrefUtil.put(context, PrefKeys.SuffixKeys.BOOLEAN_EXIST_SIX_SUFFIX.key, enabled,
                PrefKeys.SuffixKeys.BOOLEAN_EXIST_SIX_SUFFIX.fileName);
    }
}
