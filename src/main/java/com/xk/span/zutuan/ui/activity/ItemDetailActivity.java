/*
 * Base for the detail screens. A subclass reads its item and calls show, which builds the whole
 * vertical layout in code and sets it as the content view.
 */
package com.xk.span.zutuan.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xk.span.zutuan.BaseActivity;
import com.xk.span.zutuan.R;

/**
 * The shape of the detail screens: picture, title, price and the button that routes the item.
 */
abstract class ItemDetailActivity extends BaseActivity {
    protected void show(String title, String price, String picUrl, View.OnClickListener buy) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView picture = new ImageView(this);
        // The fixed height of 600 pixels keeps the picture area from collapsing while Glide is
        // still loading the image.
        layout.addView(picture, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600));
        // The placeholder stays until the load finishes, and Glide ties the request to this
        // activity's lifecycle.
        Glide.with(this).load(picUrl).placeholder(R.drawable.pic_loading).into(picture);
        TextView titleText = new TextView(this);
        titleText.setText(title);
        layout.addView(titleText);
        TextView priceText = new TextView(this);
        priceText.setText(price);
        layout.addView(priceText);
        Button button = new Button(this);
        button.setText("领券购买");
        button.setOnClickListener(buy);
        layout.addView(button);
        // Each call replaces the entire content view, so calling show again rebuilds the screen
        // from scratch.
        setContentView(layout);
    }
}
