package com.xk.span.zutuan.ui.activity;

/**
 * A theme's item list.
 */
public class ThemeActivity extends PdLiveActivity {
}
