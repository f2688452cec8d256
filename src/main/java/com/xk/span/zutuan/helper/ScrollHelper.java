/*
 * Picks the scroll call by layout manager type: a LinearLayoutManager or subclass puts the item
 * exactly at the top, while any other manager only scrolls it into view.
 */
package com.xk.span.zutuan.helper;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/** Brings a list back to a saved position after its layout manager changes. */
public class ScrollHelper {

    /** Scrolls so the item at position is at the top; a negative position is ignored. */
    public static void restorePosition(RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView, int position) {
        if (position < 0) {
            return;
        }
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }
}
