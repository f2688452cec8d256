/*
 * Caches the child views of one goods row so an adapter can bind data without searching the view
 * tree again. The constructor looks each view up once by ID, and the protected fields expose them
 * to classes in the same package.
 */
package com.xk.span.zutuan.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xk.span.zutuan.R;

class GoodsViewHolder extends RecyclerView.ViewHolder {
    protected ImageView picture;
    protected TextView title;
    protected TextView oldPrice;
    protected TextView price;
    protected TextView date;
    protected TextView time;
    protected LinearLayout rushLayout;
    protected LinearLayout soldOutLayout;

    public GoodsViewHolder(View itemView) {
        super(itemView);
        picture = (ImageView) itemView.findViewById(R.id.image_pic);
        title = (TextView) itemView.findViewById(R.id.text_title);
        oldPrice = (TextView) itemView.findViewById(R.id.text_oldPrice);
        price = (TextView) itemView.findViewById(R.id.text_price);
        date = (TextView) itemView.findViewById(R.id.text_date);
        time = (TextView) itemView.findViewById(R.id.text_time);
        // findViewById returns null when the row layout lacks an ID, so the inflated layout must
        // contain all eight IDs.
        rushLayout = (LinearLayout) itemView.findViewById(R.id.linear_kaiqiang);
        soldOutLayout = (LinearLayout) itemView.findViewById(R.id.linear_shouqing);
    }
}
