package com.xk.span.zutuan.ui.activity;

/**
 * A theme's ordered item list.
 */
public class ThemeOrderActivity extends PdLiveActivity {
}
