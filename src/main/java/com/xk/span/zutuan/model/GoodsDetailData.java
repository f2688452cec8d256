/*
 * A read-only model of a JSON reply whose data object holds a list of image URLs. It has no
 * setters, so only a deserializer fills it, and absent parts stay null.
 */
package com.xk.span.zutuan.model;

import java.util.List;

/**
 * Reply of the item description call (mtop.wdetail.getItemDescx), read by AppSearchDetailActivity.
 */
public class GoodsDetailData {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<String> images;

        public List<String> getImages() {
            return images;
        }
    }
}
