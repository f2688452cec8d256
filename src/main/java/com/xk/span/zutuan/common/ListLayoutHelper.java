/*
 * Wires a RecyclerView and a button together: each scroll shows or hides the button by the first
 * visible position, and a click jumps back to position 0.
 */
package com.xk.span.zutuan.common;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows a list's back-to-top button once the list is scrolled past its first screen; a tap on it
 * returns to the top.
 */
public class ListLayoutHelper {
    /**
     * The button shows once the first visible index is above this value, so at index 11 it shows
     * and at index 10 it is still hidden.
     */
    static final int SHOW_AFTER_POSITION = 10;

    public static void bindBackTop(final RecyclerView recyclerView, GridLayoutManager layoutManager,
                                   final ImageView backTopButton, RecyclerView.Adapter adapter) {
        // setOnScrollListener replaces any listener set earlier on this list.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Reads the list's current layout manager, which must be a LinearLayoutManager or
                // a subclass such as GridLayoutManager, or else the cast throws.
                int first = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition();
                backTopButton.setVisibility(first > SHOW_AFTER_POSITION ? View.VISIBLE : View.GONE);
            }
        });
        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.scrollToPosition(0);
                // Hidden right away rather than left for the next scroll callback.
                backTopButton.setVisibility(View.GONE);
            }
        });
    }
}
