/*
 * Builds a snapshot of the stored configuration from the "getConfig" LocalStore. The constructor
 * copies every value into a public field once, so a new AppConfig must be created to see values
 * saved later. Nothing is written back, and assigning a field changes only this instance. The
 * helpers here each build their own AppConfig from a Context and read fields such as shareUrl,
 * kouling, androidPid, channel and sharePicUrl.
 */
package com.xk.span.zutuan.helper;

import android.content.Context;

public class AppConfig {
    public String token;
    public String kouling;
    public String apkUpdateUrl;
    public String androidPid;
    public long firstPid;
    public int apiType;
    public int tkid;
    public int notShowAll;
    public String qq;
    public String wechat;
    public String shareYu;
    public String shareUrl;
    public String remark;
    public String tjAppKey;
    public String tsAppKey;
    public int isAutoJump;
    public String tkInfo;
    public String webUrl;
    public String tkPid;
    public String nick;
    /**
     * Never comes from the store. The constructor always sets it to 1, and ItemClickHandler and
     * ItemCouponTask send it as the l and d share parameters.
     */
    public int channel;
    public String accessToken;
    public String accessTokenTime;
    public String accessRefresh;
    public String androidUrl; //安卓端下载地址
    public String iosUrl; //iOS端下载地址
    public String orCode; //二维码
    public String todayName;
    public String starName;
    // 签到规则
    public String signRule;
    // 明细开关
    public int isUseDetail;
    public int jumpBC;
    // 邀请参数
    public String inviteUrl;
    public String inviteShareUrl;
    public int orderDayNum;
    public int inviteDayNum;
    public int inviteMinScore;
    public int openOrder; //开启订单查询
    public int openInvite;  //开启邀请
    public int orderMinScore;
    public String spiderUrl;
    public String appIco;  //app图标
    public int inviteScore;
    public String sharePicUrl;
    public String appKey;
    public String videoUrl;  //视频网址
    public int openSign;  //是否开启签到
    public int minSignScore; //签到最小积分
    public String guideInfo;//新手指引

    /**
     * Not assigned in the constructor, so it stays at the int default 0 until a caller sets it.
     */
    public int openFlag;

    public AppConfig(Context ctx) {
        // Every key below must match, character for character, the key the configuration was saved
        // under; several differ from their field names.
        LocalStore localStore = new LocalStore(ctx,"getConfig");
        this.channel = 1;
        this.token = localStore.getString("token");
        this.kouling = localStore.getString("kouling");
        // The key is spelled "getApkUpdaeUrl", not after the field; changing it here alone would
        // read a different entry.
        this.apkUpdateUrl = localStore.getString("getApkUpdaeUrl");
        this.androidPid = localStore.getString("androidPid");
        this.firstPid = localStore.getLong("firstPid");
        this.apiType = localStore.getInt("apiType");
        this.tkid = localStore.getInt("tkid");
        this.notShowAll = localStore.getInt("notShowAll");
        this.qq = localStore.getString("qq");
        this.wechat = localStore.getString("wechat");
        // Keys are case-sensitive: shareYu comes from "shareyu", and tjAppKey, tsAppKey and tkInfo
        // below likewise use lower-case spellings.
        this.shareYu = localStore.getString("shareyu");
        this.shareUrl = localStore.getString("shareUrl");
        this.remark = localStore.getString("remark");

        this.tjAppKey = localStore.getString("tjAppkey");
        this.tsAppKey = localStore.getString("tsAppkey");
        this.isAutoJump = localStore.getInt("isAutoJump");

        this.tkInfo = localStore.getString("tkinfo");
        this.webUrl = localStore.getString("webUrl");
        this.tkPid = localStore.getString("tkPid");
        this.nick = localStore.getString("nick");
        this.accessToken = localStore.getString("accessToken");
        this.accessTokenTime = localStore.getString("accessTokenTime");
        this.accessRefresh = localStore.getString("accessRefresh");

        this.androidUrl = localStore.getString("androidUrl"); //安卓端下载地址
        this.iosUrl = localStore.getString("iosUrl"); //iOS端下载地址
        this.orCode = localStore.getString("orCode"); //二维码

        this.todayName = localStore.getString("todayName");
        this.starName = localStore.getString("starName");
        this.signRule = localStore.getString("signRule");
        this.isUseDetail = localStore.getInt("isUseDetail");
        this.jumpBC = localStore.getInt("jumpBC");
        this.inviteUrl = localStore.getString("inviteUrl");
        this.inviteShareUrl = localStore.getString("inviteShareUrl");
        this.orderDayNum = localStore.getInt("orderDayNum");
        this.inviteDayNum = localStore.getInt("inviteDayNum");
        this.inviteMinScore = localStore.getInt("inviteMinScore");
        this.openOrder = localStore.getInt("openOrder");
        this.openInvite = localStore.getInt("openInvite");
        this.orderMinScore = localStore.getInt("orderMinScore");
        // The remaining values are kept exactly as LocalStore returns them; none is parsed or
        // range-checked here.
        this.spiderUrl= localStore.getString("spiderUrl");
        this.appIco = localStore.getString("appIco");
        this.inviteScore = localStore.getInt("inviteScore");
        this.sharePicUrl =localStore.getString("sharePicUrl");
        this.appKey = localStore.getString("appKey");
        this.videoUrl = localStore.getString("videoUrl");
        this.openSign = localStore.getInt("openSign");
        this.minSignScore = localStore.getInt("minSignScore");
        this.guideInfo = localStore.getString("guideInfo");
    }
}
