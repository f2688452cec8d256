/*
 * Reads the Pid.ItemModel passed under "item", shows it through ItemDetailActivity.show, and on a
 * button press hands it to JumpRouter.jumpByType.
 */
package com.xk.span.zutuan.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.xk.span.zutuan.helper.JumpRouter;

import model.Pid;

/**
 * An item's detail: title, price, picture and a button that routes it by its jump type.
 */
public class GoodsDetailActivity extends ItemDetailActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Pid.ItemModel item = (Pid.ItemModel) getIntent().getSerializableExtra("item");
        // The price is the show price minus the coupon amount, divided by 100.0. For example, 2990
        // minus 500 gives 2490, which is shown as ¥24.9.
        show(item.getShowTitle(), "¥" + (item.getShowPrice() - item.getQuanAmount()) / 100.0, item.getPic(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new JumpRouter(GoodsDetailActivity.this).jumpByType(GoodsDetailActivity.this, item);
                    }
                });
    }
}
