/*
 * Builds a vertical layout holding one full-size WebView and loads the address returned by
 * getPageUrl. Subclasses override getPageUrl to take the address from somewhere else, or add views
 * to content after super.onCreate.
 */
package com.xk.span.zutuan.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.xk.span.zutuan.BaseActivity;

/**
 * Shows the web page whose address comes under IntentParam.INTENT_PARAM_URL.
 */
public class BaseWebViewActivity extends BaseActivity {
    /**
     * The enum's value is the extra key; SearchResultActivity puts the address under it.
     */
    public enum IntentParam {
        INTENT_PARAM_URL("url");

        public final String value;

        IntentParam(String value) {
            this.value = value;
        }
    }

    /**
     * Protected so that subclasses can insert views; InviteWebViewActivity adds its header at
     * index 0.
     */
    protected LinearLayout content;
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // link to another app.
        webView.setWebViewClient(new WebViewClient());
        content.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(content);
        // Loading comes last, after the view tree is set, and a null address from getPageUrl is
        // passed to loadUrl as it is.
        webView.loadUrl(getPageUrl());
    }

    protected String getPageUrl() {
        return getIntent().getStringExtra(IntentParam.INTENT_PARAM_URL.value);
    }
}
