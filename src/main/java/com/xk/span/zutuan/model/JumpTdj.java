/*
 * A model of a JSON reply cut down to data.items[].ds_item_click. The field keeps the key's
 * underscore so a deserializer that matches names can fill it.
 */
package com.xk.span.zutuan.model;

import java.util.List;

/**
 * Reply of the g.click.taobao.com display call, with its JSONP wrapper already cut off.
 */
public class JumpTdj {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<ItemsBean> items;

        public List<ItemsBean> getItems() {
            return items;
        }

        public static class ItemsBean {
            private String ds_item_click;

            public String getDs_item_click() {
                return ds_item_click;
            }
        }
    }
}
