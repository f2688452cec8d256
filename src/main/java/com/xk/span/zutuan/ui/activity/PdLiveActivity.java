/*
 * Hosts a PdLiveFragment that fills the content view and passes it the outId extra, or 0 when the
 * extra is absent.
 */
package com.xk.span.zutuan.ui.activity;

import android.os.Bundle;

import com.xk.span.zutuan.BaseActivity;
import com.xk.span.zutuan.ui.fragment.PdLiveFragment;

/**
 * The item list of the banner's outId.
 */
public class PdLiveActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the earlier fragment, and adding another
        // would stack two of them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    PdLiveFragment.newInstance(0, 0, null, getIntent().getIntExtra("outId", 0))).commit();
        }
    }
}
