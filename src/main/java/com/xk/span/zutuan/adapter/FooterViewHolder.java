/*
 * Holds the trailing footer row of ItemAdapter and SearchResultAdapter, whose footerState shows or
 * hides its no_more text.
 */
package com.xk.span.zutuan.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.xk.span.zutuan.R;

class FooterViewHolder extends RecyclerView.ViewHolder {
    public TextView noMore;

    public FooterViewHolder(View itemView) {
        super(itemView);
        noMore = (TextView) itemView.findViewById(R.id.no_more);

    }
}
