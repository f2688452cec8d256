/*
 * A model of a JSON reply kept down to the one value read from it, result.item.clickUrl. Each
 * level is null when the reply lacks it, so reads need a check at every step.
 */
package com.xk.span.zutuan.model;

/**
 * Reply of the uland.taobao.com/cp/coupon call.
 */
public class JumpWuQuan {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private ItemBean item;

        public ItemBean getItem() {
            return item;
        }

        public static class ItemBean {
            private String clickUrl;

            public String getClickUrl() {
                return clickUrl;
            }
        }
    }
}
