/*
 * Reads the key and tag extras. Tag "api" forwards the encoded key to a web page and closes this
 * activity; any other tag shows an AppResultFragment for the key.
 */
package com.xk.span.zutuan.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.xk.span.zutuan.BaseActivity;
import com.xk.span.zutuan.ui.fragment.AppResultFragment;

/**
 * The results for the key: the app's own search, or with tag "api" the whole-network search page.
 */
public class SearchResultActivity extends BaseActivity {
    static final String NETWORK_SEARCH_URL = "https://world.taobao.com/search/search.htm?q=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra("key");
        if ("api".equals(getIntent().getStringExtra("tag"))) {
            Intent intent = new Intent(this, BaseWebViewActivity.class);
            // Uri.encode escapes spaces and non-ASCII text so that the key stays a single query
            // value.
            intent.putExtra(BaseWebViewActivity.IntentParam.INTENT_PARAM_URL.value, NETWORK_SEARCH_URL + Uri.encode(key));
            startActivity(intent);
            // finish removes this activity, so Back from the web page skips it.
            finish();
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, AppResultFragment.newInstance(key)).commit();
        }
    }
}
