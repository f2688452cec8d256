/*
 * Keeps only two values for each result, the item id and the seller id, which are read back
 * through the getters.
 */
package com.xk.span.zutuan.model;

/**
 * Taoke search data. Only its result entries are used, by JumpRouter.jumpTkSearch.
 */
public class TkSearchData {

    public static class ResultsBean {
        private long num_iid;
        private long seller_id;

        public long getNum_iid() {
            return num_iid;
        }

        public long getSeller_id() {
            return seller_id;
        }
    }
}
