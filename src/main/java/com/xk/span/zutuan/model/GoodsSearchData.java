/*
 * A nested read-only model of a search page: result holds items, and each item is one product row.
 * With no setters or constructors, the fields are set only by reflective deserialization, so a
 * field's name decides which JSON key fills it.
 */
package com.xk.span.zutuan.model;

import java.io.Serializable;
import java.util.List;

/**
 * Search result page from the app's own search endpoint, read by AppResultFragment.
 */
public class GoodsSearchData {
    /**
     * Stays null when the reply has no result object, so callers check it before calling getItems.
     */
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * Null when the reply has no items key, so callers must check it before looping.
         */
        private List<ItemsBean> items;

        public List<ItemsBean> getItems() {
            return items;
        }

        /**
         * One search result. It travels in Bundles and Intents under "item" and "data".
         */
        public static class ItemsBean implements Serializable {
            /**
             * Every field is a primitive or a String, so the whole row serializes for Bundles and
             * Intents. With no serialVersionUID declared, Java derives one from the class shape,
             * so any change to the fields stops older serialized copies from being read back.
             */
            private long nid;
            private String title;
            private String pic;
            private double price;
            /**
             * The capital letters are part of the field name and of the getter, so the JSON key
             * must match them.
             */
            private double SKUPrice;
            private double quanMoney;
            private int sealCount;
            /**
             * Kept as the raw int from the reply; this class gives no mapping to a boolean.
             */
            private int isTmall;
            private int itemType;
            /**
             * The String fields stay null when the reply leaves them out, while the numeric ones
             * default to 0.
             */
            private String activityId;
            private long usernumberid;
            private String extid;
            private String recommend;
            private String itemcolumns;

            public long getNid() {
                return nid;
            }

            public String getTitle() {
                return title;
            }

            public String getPic() {
                return pic;
            }

            public double getPrice() {
                return price;
            }

            public double getSKUPrice() {
                return SKUPrice;
            }

            public double getQuanMoney() {
                return quanMoney;
            }

            public int getSealCount() {
                return sealCount;
            }

            public int getIsTmall() {
                return isTmall;
            }

            public int getItemType() {
                return itemType;
            }

            public String getActivityId() {
                return activityId;
            }

            public long getUsernumberid() {
                return usernumberid;
            }

            public String getExtid() {
                return extid;
            }

            public String getRecommend() {
                return recommend;
            }

            public String getItemcolumns() {
                return itemcolumns;
            }
        }
    }
}
