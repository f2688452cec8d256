// Stand-in for the Alibaba Baichuan trade SDK's open mode (not served): in-app H5 or the Taobao app.
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
    H5,
    Native
}
