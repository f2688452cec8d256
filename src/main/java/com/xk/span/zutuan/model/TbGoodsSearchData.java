/*
 * Holds the fields of one search result behind read-only getters. ResultsBean is Serializable, so
 * a whole entry can travel as an Intent extra under "item" and be cast back by
 * TbSearchDetailActivity.
 */
package com.xk.span.zutuan.model;

import java.io.Serializable;

/**
 * Taobao-side search data. Only its result entries are used, passed around as Serializable.
 */
public class TbGoodsSearchData {

    /**
     * One Taobao search result. It travels in Bundles and Intents under "item".
     */
    public static class ResultsBean implements Serializable {
        private long num_iid;
        private long seller_id;
        private String title;
        private String pict_url;
        /**
         * The final price is kept as a String, and TbSearchDetailActivity prints it after the
         * currency sign without parsing it, so no number format is ever checked.
         */
        private String zk_final_price;
        private String coupon_info;
        /**
         * This is the link that JumpRouter.openCouponUrl receives when the detail screen's button
         * is pressed.
         */
        private String coupon_click_url;
        private String item_description;
        private int user_type;
        private int volume;

        public long getNum_iid() {
            return num_iid;
        }

        public long getSeller_id() {
            return seller_id;
        }

        public String getTitle() {
            return title;
        }

        public String getPict_url() {
            return pict_url;
        }

        public String getZk_final_price() {
            return zk_final_price;
        }

        public String getCoupon_info() {
            return coupon_info;
        }

        public String getCoupon_click_url() {
            return coupon_click_url;
        }

        public String getItem_description() {
            return item_description;
        }

        public int getUser_type() {
            return user_type;
        }

        public int getVolume() {
            return volume;
        }
    }
}
