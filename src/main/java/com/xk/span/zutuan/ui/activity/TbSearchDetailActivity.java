/*
 * Reads the ResultsBean from "item" and shows its title, its raw final price and its picture. A
 * button press opens its coupon click URL through JumpRouter.
 */
package com.xk.span.zutuan.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.xk.span.zutuan.helper.JumpRouter;
import com.xk.span.zutuan.model.TbGoodsSearchData;

/**
 * A whole-network result's detail: title, price, picture and a button that opens its coupon.
 */
public class TbSearchDetailActivity extends ItemDetailActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TbGoodsSearchData.ResultsBean item = (TbGoodsSearchData.ResultsBean) getIntent().getSerializableExtra("item");
        // The price string is shown exactly as received after the currency sign, with no coupon
        // amount subtracted, unlike in GoodsDetailActivity.
        show(item.getTitle(), "¥" + item.getZk_final_price(), item.getPict_url(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new JumpRouter(TbSearchDetailActivity.this).openCouponUrl(TbSearchDetailActivity.this,
                        item.getCoupon_click_url());
            }
        });
    }
}
