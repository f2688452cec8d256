/*
 * Loads the page the same way BaseWebViewActivity does, then inserts a text header above the
 * WebView, built from the invite count and points extras.
 */
package com.xk.span.zutuan.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The invite page, headed by the user's invite count and points.
 */
public class InviteWebViewActivity extends BaseWebViewActivity {
    public enum IntentParamsEnum {
        INVITE_NUM("inviteNum"),
        INVITE_POINT("invitePoint");

        public final String value;

        IntentParamsEnum(String value) {
            this.value = value;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView header = new TextView(this);
        header.setPadding(24, 24, 24, 24);
        // A missing extra reads as 0, so the header still appears, showing zero counts.
        header.setText("已邀请 " + getIntent().getIntExtra(IntentParamsEnum.INVITE_NUM.value, 0) + " 人，积分 "
                + getIntent().getIntExtra(IntentParamsEnum.INVITE_POINT.value, 0));
        // Index 0 places the header before the WebView that super.onCreate has already added to
        // content.
        content.addView(header, 0);
    }
}
