/*
 * A plain GridLayoutManager subclass with only the context and span-count constructor; a span
 * count of 1 gives a single column.
 */
package com.xk.span.zutuan.common;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The grid (or, with one column, list) layout of the item lists.
 */
public class CusGridLayoutManager extends GridLayoutManager {
    public CusGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
