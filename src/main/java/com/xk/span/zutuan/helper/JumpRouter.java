/*
 * Routes a tap on a product, search result or banner to a coupon or purchase destination: an
 * in-app detail screen, a Baichuan trade page, a deep link made of urlPrefix plus a URL-encoded
 * target, a view intent built by UrlConverter, or LingQuanActivity when com.taobao.taobao is not
 * installed. The login-gated entry points start SixSuffixService, then pick a route from the
 * AppConfig flags isUseDetail, isAutoJump and jumpBC and from the item's own type fields. Plan
 * requests post a protobuf body through HttpHelper, save any returned TK info to the "getConfig"
 * store and open the server's tgUrl or a locally built link. Coupon requests fetch JSON with
 * OkHttp and open its clickUrl.
 */
package com.xk.span.zutuan.helper;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;
import com.google.gson.Gson;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.helper.device.DeviceUtil;
import com.xk.span.zutuan.helper.net.HttpHelper;
import com.xk.span.zutuan.common.LoadingDialog;
import com.xk.span.zutuan.model.GoodsSearchData;
import com.xk.span.zutuan.model.JumpTdj;
import com.xk.span.zutuan.model.JumpWuQuan;
import com.xk.span.zutuan.model.TbGoodsSearchData;
import com.xk.span.zutuan.model.TkSearchData;
import com.xk.span.zutuan.trade.pushsuffix.service.SixSuffixService;
import com.xk.span.zutuan.ui.activity.AppSearchDetailActivity;
import com.xk.span.zutuan.ui.activity.GoodsDetailActivity;
import com.xk.span.zutuan.ui.activity.LingQuanActivity;
import com.xk.span.zutuan.ui.activity.PdLiveActivity;
import com.xk.span.zutuan.ui.activity.TbSearchDetailActivity;
import com.xk.span.zutuan.ui.activity.ThemeActivity;
import com.xk.span.zutuan.ui.activity.ThemeOrderActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import model.Banner;
import model.BannerPlan;
import model.JumpPlan;
import model.JumpUrl;
import model.Pid;
import model.TbSearchPlan;

/**
 * One router per Context: config is loaded once in the constructor and reused, while
 * requestBannerPlan, loadCouponByItemId, loadCouponUrl and jumpBanner's pid fallback each build a
 * fresh AppConfig from their context instead.
 */
public class JumpRouter {
    /**
     * Starts most destination activities and is the context for install checks and stored
     * settings; jumpBanner, requestBannerPlan, loadCouponByItemId and openWithPid start theirs
     * from the passed context1 instead.
     */
    public Context context;
    public AppConfig config;
    /**
     * Assigned only by requestItemUrl, and only when config.tkInfo is non-null; it keeps the last
     * builder between calls.
     */
    public Pid.TKInfo.Builder tkInfoBuilder;
    /**
     * Replaced on each requestItemPlan or requestItemPlanSearch call, just before it is built into
     * the request body.
     */
    public JumpPlan.JumpPlanParams.Builder jumpPlanBuilder;
    /**
     * Scratch value that each routing method overwrites just before building urlPrefix +
     * encodedUrl. It is not meant to carry anything between calls; the network callbacks, which
     * may run at the same time on other threads, keep their own local copy.
     */
    public String encodedUrl;
    /**
     * Pid part handed to LingQuanActivity by openEdetailLink and openEdetailSearch: androidPid
     * followed by the same src and optional dx parameters as the link, e.g. pid a_1_2 with
     * rateType 3 gives "a_1_2&src=ztt_ztt".
     */
    public String pidQuery;
    /**
     * The target is appended as the value of the final h5Url parameter, so it must be URL-encoded
     * first; a raw target's own ?, & and = would otherwise be read as parameters of this outer
     * link.
     */
    private String urlPrefix = "taobao://m.taobao.com/tbopen/index.html?action=ali.open.nav&module=h5&bootImage=0&h5Url=";
    /**
     * Holds the dialog shown by the two item-plan requests so their callbacks can dismiss it; each
     * of those requests replaces it with a new dialog.
     */
    public LoadingDialog loadingDialog;
    /**
     * The no-argument Handler binds to the Looper of the thread running this initialiser, so the
     * router must be built on the main thread for the posted dismissals and toasts to run there.
     */
    public Handler handler = new Handler();


    /**
     * Runs the handler initialiser above, so call it on the main thread; the context is held for
     * as long as the router lives.
     */
    public JumpRouter(Context context) {
        this.context = context;
        // Mode flags and ids read here (isUseDetail, isAutoJump, jumpBC, androidPid, appKey)
        // decide every route below.
        config = new AppConfig(context);
    }


    /**
     * 打开百川详情
     */
    public void showTaokeDetail(Activity mActivity, String itemId, String pid) {
        // Opens the item by id in Baichuan, tagging it with pid and config.appKey. pid must be
        // non-null.
        AlibcPage page = new AlibcDetailPage(itemId);
        AlibcTaokeParams taokeParams = new AlibcTaokeParams();
        //设置pid等淘客信息，必须设置  ----淘客的信征息
        taokeParams.setPid(pid);
        // The adzone id is the pid's text after its last underscore, e.g. "a_1_2_3" gives "3"; a
        // pid with no underscore gives lastIndexOf -1, so the whole pid is used.
        taokeParams.setAdzoneid(pid.substring(pid.lastIndexOf("_") + 1, pid.length()));
        //设置taokeAppKey等高级淘客信息
        Map<String, String> trackParams = new HashMap<>();
        // The only extra sent is keyed taokeAppkey and holds config.appKey as the constructor
        // loaded it.
        trackParams.put("taokeAppkey", config.appKey);
        taokeParams.extraParams = trackParams;

        // The params are registered on the SDK as well as passed to show() below.
        AlibcTradeSDK.setTaokeParams(taokeParams);
        AlibcShowParams alibcShowParams = new AlibcShowParams(OpenType.Native, false);
        // Success is ignored and a failure is only logged, so the user gets no message and no
        // fallback route.
        AlibcTrade.show(mActivity, page, alibcShowParams, taokeParams, null, new AlibcTradeCallback() {
            @Override
            public void onTradeSuccess(AlibcTradeResult alibcTradeResult) {
                //商品详情页面打开成功
            }

            @Override
            public void onFailure(int code, String msg) {
                //商品详情页面打开失败
                Log.d("tag_fail_error", msg + code);
            }
        });
    }


    /**
     * 打开百川详情
     */
    public void showTradePage(Activity mActivity, String url) {

        // A null or empty url opens nothing and has no fallback, so a server reply without a tgUrl
        // ends here silently.
        if(!TextUtils.isEmpty(url)) {
            AlibcPage page = new AlibcPage(url);
            AlibcShowParams showParams = new AlibcShowParams(OpenType.Native, false);
            // Unlike showTaokeDetail, no taoke params are passed, so any pid must already be
            // inside url; failures are neither logged nor retried.
            AlibcTrade.show(mActivity, page, showParams, null, null, new AlibcTradeCallback() {
                @Override
                public void onTradeSuccess(AlibcTradeResult alibcTradeResult) {
                    //打开商品详情成功
                }

                @Override
                public void onFailure(int code, String msg) {
                    //打开商品详情失败
                }
            });

        }
    }






    /**
     * Route used when isUseDetail is 1: hands the item to GoodsDetailActivity as a Serializable
     * extra under "item".
     */
    private void openGoodsDetail(Pid.ItemModel itemModel) {
        Intent intent = new Intent(context, GoodsDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", itemModel);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Search-result counterpart of openGoodsDetail, reached from jumpGoodsSearch; same "item" key,
     * different screen and bean type.
     */
    private void openSearchDetail(GoodsSearchData.ResultBean.ItemsBean itemsBean) {
        Intent intent = new Intent(context, AppSearchDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", itemsBean);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Counterpart for TbGoodsSearchData results, reached from jumpTbSearch.
     */
    private void openTbSearchDetail(TbGoodsSearchData.ResultsBean itemsBean) {
        Intent intent = new Intent(context, TbSearchDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", itemsBean);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }


    /**
     * Logged-out users only get SixSuffixService started with true and no route. Logged in,
     * isUseDetail 1 opens the in-app search detail; otherwise isAutoJump 0 builds the edetail link
     * locally and any other value asks the item-plan server, which falls back to that same link
     * when resultType is not 1. Example: isUseDetail 0 and isAutoJump 2 lead to
     * requestItemPlanSearch.
     */
    public void jumpGoodsSearch(Activity activity, GoodsSearchData.ResultBean.ItemsBean itemsBean) {
        boolean isLogin = PrefUtil.get(context, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false,
                PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
        if (!isLogin) {
            SixSuffixService.start(context, !isLogin);
        } else {
            SixSuffixService.start(context, false);

            // isUseDetail == 1 overrides every external route and keeps the user in the in-app
            // detail screen.
            if (config.isUseDetail == 1){
                this.openSearchDetail(itemsBean);
            }else {
                if (config.isAutoJump == 0) {
                    openEdetailSearch(activity, itemsBean);
                } else {
                    requestItemPlanSearch(activity, itemsBean);
                }
            }
        }
    }

    /**
     * There is no isUseDetail branch here. isAutoJump 1 asks the search-plan server; any other
     * value goes straight to loadCouponUrl with an empty query, which builds the default coupon
     * query from the item id and androidPid.
     */
    public void jumpTkSearch(Activity activity, TkSearchData.ResultsBean resultsBean) {
        boolean isLogin = PrefUtil.get(context, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false,
                PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
        if (!isLogin) {
            SixSuffixService.start(context, !isLogin);
        } else {
            SixSuffixService.start(context, false);
            if (config.isAutoJump == 1){
                // An empty clickUrl makes requestSearchPlan fall back to the default coupon URL
                // when the plan's resultType is not 1.
                requestSearchPlan(activity, resultsBean.getNum_iid(), resultsBean.getSeller_id(),"");
            } else {
                loadCouponUrl(activity, resultsBean.getNum_iid(), "");
            }
        }
    }


    /**
     * jumpType comes from the caller, not from config: 1 asks the search-plan server with the
     * result's coupon click URL as its fallback, any other value opens that click URL directly.
     * isUseDetail 1 still takes precedence over both.
     */
    public void jumpTbSearch(Activity activity, TbGoodsSearchData.ResultsBean resultsBean,int jumpType) {
        boolean isLogin = PrefUtil.get(context, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false,
                PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
        if (!isLogin) {
            SixSuffixService.start(context, !isLogin);
        } else {
            SixSuffixService.start(context, false);
            if (config.isUseDetail == 1){
                this.openTbSearchDetail(resultsBean);
            } else {
                if (jumpType == 1) {
                    requestSearchPlan(activity,resultsBean.getNum_iid(),resultsBean.getSeller_id(),resultsBean.getCoupon_click_url());
                } else {
                    this.openCouponUrl(activity, resultsBean.getCoupon_click_url());
                }
            }
        }
    }


    /**
     * Three outcomes: with com.taobao.taobao installed and jumpBC 1 the raw tgUrl goes to
     * Baichuan; installed with any other jumpBC value the UrlConverter result is opened with
     * ACTION_VIEW; not installed, LingQuanActivity receives the unconverted tgUrl under
     * "twoTickUrl". The same three-way choice recurs in the callbacks below.
     */
    public void openCouponUrl(Activity activity, String tgUrl) {
        if (AppInstalls.isInstalled(context, "com.taobao.taobao")) {
            if (config.jumpBC == 1) {
                this.showTradePage(activity, tgUrl);
            } else {
                UrlConverter urlConverter = new UrlConverter();
                String couponURL = urlConverter.convert(tgUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponURL));
                context.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(context, LingQuanActivity.class);
            intent.putExtra("twoTickUrl", tgUrl);
            context.startActivity(intent);
        }
    }

    /**
     * couponQuery is the query string of a plan tgUrl from requestSearchPlan, or empty. When
     * non-empty it is appended after "cp/coupon?" as is; when empty the default query is built,
     * e.g. itemId 42 gives itemId=42, pid set to androidPid and src=ztt_ztt. The reply's clickUrl
     * then goes through the same installed / jumpBC / LingQuanActivity choice as openCouponUrl.
     */
    public void loadCouponUrl(Activity activity, long itemId, String couponQuery) {
        String jumpUrl;
        if (!TextUtils.isEmpty(couponQuery)) {
            jumpUrl = "https://uland.taobao.com/cp/coupon?" + couponQuery;
            Log.d("tag_", couponQuery);
        } else {
            jumpUrl = "https://uland.taobao.com/cp/coupon?itemId=" + itemId + "&pid=" + new AppConfig(context).androidPid + "&src=ztt_ztt";
        }
        // A new client per call; enqueue returns at once and both callbacks run on an OkHttp
        // worker thread, which is also where the activities below are started.
        new OkHttpClient()
                .newCall(new Request.Builder()
                        .get()
                        .url(jumpUrl)
                        .build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // fall back to the default coupon url once
                        if (!TextUtils.isEmpty(couponQuery)) {
                            // The retry passes an empty query, so its own failure fails the check
                            // above and stops; one tap makes at most two requests.
                            loadCouponUrl(activity, itemId, "");
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // string() consumes the body, so it is read a single time and kept in
                        // body.
                        String body = response.body().string();
                        JumpWuQuan jumpWuQuan = new Gson().fromJson(body, JumpWuQuan.class);
                        // Gson leaves absent fields null, so a reply without result or item throws
                        // a NullPointerException here; only a missing clickUrl itself is skipped
                        // by the check below.
                        String clickUrl = jumpWuQuan.getResult().getItem().getClickUrl();
                        if (clickUrl != null) {
                            // Completes a scheme-relative value: "//a/b" gains the "https:"
                            // prefix, while values that start with "http" stay as they are.
                            if (!clickUrl.startsWith("http")) {
                                clickUrl = "https:" + clickUrl;
                            }
                            if (AppInstalls.isInstalled(context, "com.taobao.taobao")) {
                                if (config.jumpBC == 1) {
                                    // Baichuan receives the raw clickUrl. Only the deep-link route
                                    // wraps it through UrlConverter.
                                    showTradePage(activity, clickUrl);
                                } else {
                                    UrlConverter urlConverter = new UrlConverter();
                                    String couponURL = urlConverter.convert(clickUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponURL));
                                    context.startActivity(intent);
                                }
                            } else {
                                // This screen gets the URL under "clickUrl" with TAG "WQ", unlike
                                // openCouponUrl's "twoTickUrl" key sent without a TAG.
                                Intent intent = new Intent(context, LingQuanActivity.class);
                                intent.putExtra("clickUrl", clickUrl);
                                intent.putExtra("TAG", "WQ");
                                context.startActivity(intent);
                            }
                        }
                    }
                });
    }

    /**
     * Same login gate as the other entry points. With attentionShow the route waits for a tap on
     * text_queDing in the dialog_chae dialog; closing the dialog any other way routes nowhere.
     */
    public void jumpItemWithConfirm(Activity activity, boolean attentionShow, Pid.ItemModel itemModel) {
        boolean isLogin = PrefUtil.get(context, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false,
                PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);

        if (!isLogin) {
            SixSuffixService.start(context, !isLogin);
        } else {
            SixSuffixService.start(context, false);

            if (attentionShow) {
                final AlertDialog dialog = new AlertDialog.Builder(context).create();
                // show() comes before setContentView so the custom layout replaces the
                // AlertDialog's content rather than being overwritten when the dialog first builds
                // its own.
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.dialog_chae);
                // Looked up on the dialog window after its content view is set; it is the only
                // view given a click listener.
                TextView queDing = (TextView) window.findViewById(R.id.text_queDing);
                queDing.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        jumpItem(activity, itemModel);
                    }
                });
            } else {
                jumpItem(activity, itemModel);
            }
        }
    }

    public void openDetailInTask(Activity activity, Pid.ItemModel itemModel) {
        Intent intent = new Intent(activity, GoodsDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", itemModel);
        intent.putExtras(bundle);
        // With CLEAR_TOP, if a GoodsDetailActivity is already in the task, the activities above it
        // are finished before this intent reaches it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * No login check here; jumpItemWithConfirm does that before calling in. Precedence:
     * isUseDetail 1, then the Baichuan item page, then isAutoJump (0 runs jumpByType locally,
     * anything else asks the item-plan server). Example: isUseDetail 0, isBaichuanJump 0,
     * isAutoJump 0 and jumpType 2 lead to openRateCoupon.
     */
    public void jumpItem(Activity activity, Pid.ItemModel itemModel) {

        // isUseDetail 1 keeps the user in-app even for items flagged for Baichuan.
        if (config.isUseDetail == 1){
            this.openGoodsDetail(itemModel);
        } else {
            // Baichuan's item page is used only if all three conditions hold. config.appKey
            // must be non-null for isEmpty().
            if (itemModel.getIsBaichuanJump() == 1 && !config.appKey.isEmpty() && AppInstalls.isInstalled(context, "com.taobao.taobao")){
                // The Baichuan route always uses config.androidPid, whatever the item carries.
                this.showTaokeDetail(activity, itemModel.getItemId()+"", config.androidPid );
            }else {

                // The item-plan reply itself falls back to jumpByType unless resultType is 1 or 3,
                // so both branches can end in the same local route.
                if (config.isAutoJump == 0) {
                    this.jumpByType(activity, itemModel);
                } else {
                    requestItemPlan(activity, itemModel);
                }
            }
        }
    }

    /**
     * Dispatches on the item's jumpType: 0 builds the edetail coupon link, 1 fills {pid} into the
     * item's tgUrl, 2 fetches a coupon clickUrl with openTdjClick as its network fallback, and 5
     * or any unlisted value asks the item-url server, e.g. jumpType 9 leads to requestItemUrl.
     */
    public void jumpByType(Activity activity, Pid.ItemModel itemModel) {
        int jumpType = itemModel.getJumpType();
        switch (jumpType) {
            case 0:
                openEdetailLink(activity, itemModel);
                break;
            case 1:
                openUrlTb(activity, itemModel);
                break;
            case 2:
                openRateCoupon(activity, itemModel);
                break;
            case 3:
                this.skipJumpType3();
                break;
            case 4:
                this.skipJumpType4();
                break;
            case 5:
                requestItemUrl(activity, itemModel);
                break;
            case 6:
                this.skipJumpType6();
                break;
            default:
                requestItemUrl(activity, itemModel);
                break;
        }
    }

    /**
     * Two type values meet here: jumpType is the caller's mode, bannerItem.getJumpType() picks the
     * destination. The login check and SixSuffixService use the router's context, while the
     * destinations use context1. Banner types outside 1 to 7 open nothing.
     */
    public void jumpBanner(Context context1, int jumpType, Banner.BannerItem bannerItem) {
        boolean isLogin = PrefUtil.get(context, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false,
                PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);

        if (!isLogin) {
            SixSuffixService.start(context, !isLogin);
        } else {
            SixSuffixService.start(context, false);
            // The banner type decides the destination; the caller's mode matters only for types 1,
            // 2 and 4.
            switch (bannerItem.getJumpType()) {
                case 1:  //跳转h5订单
                    // In mode 1 the banner-plan server decides, falling back to the banner's own
                    // tgUrl; otherwise that tgUrl is opened directly with androidPid filled in.
                    if (jumpType == 1) {
                        requestBannerPlan(context1, bannerItem, 1);
                    } else {
                        openWithPid(context1, bannerItem.getTgUrl(), new AppConfig(context1).androidPid);
                    }
                    break;
                case 2: //跳转优惠券详情
                    // The banner's id is used as the item id in the coupon request, and the
                    // caller's jumpType picks the query form.
                    loadCouponByItemId(context1, jumpType, bannerItem.getId());
                    break;
                case 3://跳转搜索
                    this.skipJumpType4();
                    break;
                case 4: //跳转yuobao
                    // Banner type 4 routes only in mode 1; in any other mode the tap does nothing.
                    if (jumpType == 1) {
                        requestBannerPlan(context1, bannerItem, 1);
                    }
                    break;
                case 5: //跳转单个主题
                    // Types 5, 6 and 7 need no network call: each opens its screen with the
                    // banner's outId extra.
                    Intent themeIntent = new Intent(context1, ThemeActivity.class);
                    themeIntent.putExtra("outId", bannerItem.getOutId());
                    context1.startActivity(themeIntent);
                    break;
                case 6: //跳转主题列表
                    Intent themeListIntent = new Intent(context1, ThemeOrderActivity.class);
                    themeListIntent.putExtra("outId", bannerItem.getOutId());
                    context1.startActivity(themeListIntent);
                    break;
                case 7: //跳转直播
                    Intent liveIntent = new Intent(context1, PdLiveActivity.class);
                    liveIntent.putExtra("outId", bannerItem.getOutId());
                    context1.startActivity(liveIntent);
                    break;
            }
        }
    }


    /**
     * jumpType 3 leaves dx=1 off the query; any other value adds it. Unlike loadCouponUrl there is
     * no com.taobao.taobao or jumpBC check: a non-null clickUrl goes straight into the urlPrefix
     * deep link, and LingQuanActivity is used only if starting that link throws.
     */
    private void loadCouponByItemId(Context context1, int jumpType, int id) {
        String couponZUrl;
        if (jumpType == 3) {
            couponZUrl = "https://uland.taobao.com/cp/coupon?itemId=" + id + "&pid=" + new AppConfig(context1).androidPid + "&src=ztt_ztt";
        } else {
            couponZUrl = "https://uland.taobao.com/cp/coupon?itemId=" + id + "&pid=" + new AppConfig(context1).androidPid + "&src=ztt_ztt&dx=1";
        }
        new OkHttpClient()
                .newCall(new Request.Builder()
                        .get()
                        .url(couponZUrl)
                        .build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        JumpWuQuan jumpWuQuan = new Gson().fromJson(body, JumpWuQuan.class);
                        String clickUrl = jumpWuQuan.getResult().getItem().getClickUrl();
                        // A reply without clickUrl opens nothing.
                        if (clickUrl != null) {

                            String encodedUrl = null;
                            try {
                                // UTF-8 is required on every Java platform, so this catch is not
                                // expected to run.
                                encodedUrl = URLEncoder.encode(clickUrl, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // Worked example: a clickUrl of "a/b?x=1" is encoded to
                            // "a%2Fb%3Fx%3D1" and appended after h5Url=.
                            String url = urlPrefix + encodedUrl;
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                context1.startActivity(intent);
                            } catch (Exception e) {
                                Intent intent = new Intent(context1, LingQuanActivity.class);
                                intent.putExtra("clickUrl", clickUrl);
                                intent.putExtra("TAG", "WQ");
                                context1.startActivity(intent);
                            }
                        }
                    }
                });
    }


    private void skipJumpType6() {
    }

    private void skipJumpType4() {

    }

    private void skipJumpType3() {

    }

    /**
     * 领券购买
     *
     * @param activity
     * @param itemModel
     */

    private void openRateCoupon(Activity activity, Pid.ItemModel itemModel) {
        // The default query carries dx=1 and rateType 3 drops it, e.g. item 42 with rateType 3
        // asks for itemId=42, pid set to androidPid and src=ztt_ztt.
        String couponUrl = "https://uland.taobao.com/cp/coupon?itemId=" + itemModel.getItemId() + "&pid=" + config.androidPid + "&src=ztt_ztt&dx=1";
        if (itemModel.getRateType() == 3) {
            couponUrl = "https://uland.taobao.com/cp/coupon?itemId=" + itemModel.getItemId() + "&pid=" + config.androidPid + "&src=ztt_ztt";
        }
        new OkHttpClient()
                .newCall(new Request.Builder()
                        .get()
                        .url(couponUrl)
                        .build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Only a transport failure switches to the openTdjClick lookup; a reply
                        // without clickUrl opens nothing.
                        openTdjClick(activity, itemModel);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        JumpWuQuan jumpWuQuan = new Gson().fromJson(body, JumpWuQuan.class);
                        String clickUrl = jumpWuQuan.getResult().getItem().getClickUrl();
                        if (clickUrl != null) {
                            // Same three-way choice as openCouponUrl, except the deep-link branch
                            // wraps clickUrl with urlPrefix itself instead of calling
                            // UrlConverter.
                            if (AppInstalls.isInstalled(context, "com.taobao.taobao")) {
                                if (config.jumpBC == 1) {
                                    showTradePage(activity, clickUrl);
                                } else {
                                    String encodedUrl = null;
                                    try {
                                        encodedUrl = URLEncoder.encode(clickUrl, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    String url = urlPrefix + encodedUrl;
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    context.startActivity(intent);
                                }
                            } else {
                                Intent intent = new Intent(context, LingQuanActivity.class);
                                intent.putExtra("clickUrl", clickUrl);
                                intent.putExtra("TAG", "WQ");
                                context.startActivity(intent);
                            }
                        }
                    }
                });
    }

    private void openTdjClick(Activity activity, Pid.ItemModel itemModel) {
        // A random UUID without its four hyphens: 32 hexadecimal characters, sent as pgid.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        // ct is "itemid" directly followed by the number, e.g. item 42 gives ct=itemid42; rf
        // carries config.webUrl as it stands.
        String couponUrl = "http://g.click.taobao.com/display?pid=" + config.tkPid + "&pgid=" + requestId + "&rf=" + config.webUrl + "&ct=itemid" + itemModel.getItemId() + "&wt=0";
        new OkHttpClient()
                .newCall(new Request.Builder()
                        .get()
                        .url(couponUrl)
                        .build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        // The reply wraps its JSON: the first 10 characters are dropped and so is
                        // everything from the first ")" on, so ten prefix characters followed by
                        // {...}) yield {...}. The JSON itself must therefore contain no ")".
                        String json = body.substring(10, body.indexOf(")"));
                        JumpTdj jumpTdj = new Gson().fromJson(json, JumpTdj.class);
                        // Only the first item is used; an empty items list throws here and nothing
                        // opens.
                        JumpTdj.DataBean.ItemsBean itemsBean = jumpTdj.getData().getItems().get(0);
                        String url = itemsBean.getDs_item_click();
                        if (AppInstalls.isInstalled(context, "com.taobao.taobao")) {
                            if (config.jumpBC == 1) {
                                showTradePage(activity, url);
                            } else {
                                String encodedUrl = null;
                                try {
                                    encodedUrl = URLEncoder.encode(url, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                String jumpUrl = urlPrefix + encodedUrl;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl));
                                context.startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(context, LingQuanActivity.class);
                            // The fallback screen gets this link under "ds_item_click" with TAG
                            // "TDJ", a key and tag of its own.
                            intent.putExtra("ds_item_click", url);
                            intent.putExtra("TAG", "TDJ");
                            context.startActivity(intent);
                        }
                    }
                });
    }

    /**
     * Replaces every "{pid}" in itemUrl; a URL without the placeholder comes back unchanged, e.g.
     * "x?p={pid}" with pid "a_1" gives "x?p=a_1".
     */
    public String fillPid(String itemUrl, String pid) {
        return itemUrl.replace("{pid}", pid);
    }

    /**
     * Makes no install or jumpBC check. If starting the converted link throws, LingQuanActivity
     * gets the pid-filled but unconverted url under "twoTickUrl".
     */
    private void openWithPid(Context context1, String url, String pid) {
        url = fillPid(url, pid);
        UrlConverter urlConverter = new UrlConverter();
        String couponURL = urlConverter.convert(url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponURL));
            context1.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(context1, LingQuanActivity.class);
            intent.putExtra("twoTickUrl", url);
            context1.startActivity(intent);
        }

    }


    /**
     * 打开普通链接
     *
     * @param activity
     * @param itemModel
     */
    private void openUrlTb(Activity activity, Pid.ItemModel itemModel) {
        // When com.taobao.taobao is missing, LingQuanActivity gets the coupon activity id, the
        // item id, the bare androidPid and TAG "URL_TB" rather than the URL, unlike
        // openEdetailLink, which passes pidQuery.
        String url = itemModel.getTgUrl();
        // The item's tgUrl is expected to contain "{pid}" where config.androidPid goes.
        url = fillPid(url, config.androidPid);
        if (AppInstalls.isInstalled(context, "com.taobao.taobao")) {
            if (config.jumpBC == 1) {
                showTradePage(activity, url);
            } else {
                try {
                    // Writes the shared encodedUrl field, which the next line reads.
                    encodedUrl = URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String couponUrl = urlPrefix + encodedUrl;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponUrl));
                context.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(context, LingQuanActivity.class);
            intent.putExtra("ActivityId", itemModel.getQuanActivityId());
            intent.putExtra("Nid", "" + itemModel.getItemId());
            intent.putExtra("Pid", config.androidPid);
            intent.putExtra("TAG", "URL_TB");
            context.startActivity(intent);
        }
    }

    /**
     * rateType 3 omits dx=1 and any other rateType includes it, with pidQuery set to match, e.g.
     * pid a_1 with rateType 2 gives a link ending pid=a_1&src=ztt_ztt&dx=1 and pidQuery
     * "a_1&src=ztt_ztt&dx=1".
     */
    private void openEdetailLink(Activity activity, Pid.ItemModel itemModel) {
        String url;
        if (itemModel.getRateType() == 3) {
            url = "http://uland.taobao.com/coupon/edetail?activityId=" + itemModel.getQuanActivityId() + "&itemId=" + itemModel.getItemId() + "&pid=" + config.androidPid + "&src=ztt_ztt";
            // pidQuery repeats the link's tail after pid=, so the fallback screen gets the same
            // source parameters as the link.
            pidQuery = config.androidPid + "&src=ztt_ztt";
        } else {
            url = "http://uland.taobao.com/coupon/edetail?activityId=" + itemModel.getQuanActivityId() + "&itemId=" + itemModel.getItemId() + "&pid=" + config.androidPid + "&src=ztt_ztt&dx=1";
            pidQuery = config.androidPid + "&src=ztt_ztt&dx=1";
        }
        if (AppInstalls.isInstalled(context, "com.taobao.taobao")) {
            if (config.jumpBC == 1) {
                showTradePage(activity, url);
            } else {
                try {
                    encodedUrl = URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String couponUrl = urlPrefix + encodedUrl;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponUrl));
                context.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(context, LingQuanActivity.class);
            intent.putExtra("ActivityId", itemModel.getQuanActivityId());
            intent.putExtra("Nid", "" + itemModel.getItemId());
            intent.putExtra("Pid", pidQuery);
            intent.putExtra("TAG", "URL_TB");
            context.startActivity(intent);
        }
    }


    /**
     * Private; both callers in jumpBanner pass jumpType 1, so when the reply's resultType is not 1
     * the banner's own tgUrl is opened with androidPid. Settings come from a fresh AppConfig on
     * context1, while device info uses the router's context. The reply's TK info, when present, is
     * saved before routing.
     */
    private void requestBannerPlan(Context context1, Banner.BannerItem bannerItem, int jumpType) {
        AppConfig helper = new AppConfig(context1);

        String url = "https://app.server.example/api/bannerplan";
        // The TKInfo AndroidPid field carries tkPid, not androidPid; androidPid goes in the outer
        // Pid field and the iOS pid is left empty.
        Pid.TKInfo.Builder tkInfoBuilders = Pid.TKInfo.newBuilder()
                .setWebUrl(helper.webUrl)
                .setAndroidPid(helper.tkPid)
                .setIosPid("")
                .setNick(helper.nick)
                .setAccessToken(helper.accessToken)
                .setAccessTokenTime(helper.accessTokenTime)
                .setRefreshTokenTime(helper.accessRefresh);

        BannerPlan.BannerPlanParams.Builder bannerPlanParamsBuilder = BannerPlan.BannerPlanParams.newBuilder()
                .setBannerId(bannerItem.getId())
                .setPid(helper.androidPid)
                .setTkId(helper.tkid)
                .setApiType(helper.apiType)
                .setD(DeviceUtil.getDeviceInfo(context))
                .setTkInfo(tkInfoBuilders);

        //创建请求包
        BannerPlan.BannerPlanParams bannerPlanParams = bannerPlanParamsBuilder.build();
        // The IOException comes from the writeTo signature; writing to an in-memory stream does
        // not produce one.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            bannerPlanParams.writeTo(outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //将请求包转成 byte 数组
        byte[] dataBytes = outputStream.toByteArray();
        // The endpoint travels in this map under "url", next to an "etag" of "1", rather than as a
        // separate argument to HttpHelper.post.
        HashMap<String, String> headersMaps = new HashMap<String, String>();
        headersMaps.put("url", url);
        headersMaps.put("etag", "1");


        // The openid saved in the "login" store is sent as a header; when none is stored the
        // literal "1" is sent.
        LocalStore shared = new LocalStore(context1, "login");
        String token = shared.getString("openid");
        if (token == null) {
            token = "1";
        }
        headersMaps.put("openid", token);


        HttpHelper.post(dataBytes, headersMaps, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                // parseFrom throws InvalidProtocolBufferException, an IOException, on a malformed
                // body, which ends this callback before any route.
                BannerPlan.BannerPlanData bannerPlanData = BannerPlan.BannerPlanData.parseFrom(response.body().bytes());
                // getTkInfo() is harmless before hasTkInfo(): an unset message field returns its
                // default instance. Values are saved only when the reply set it.
                Pid.TKInfo tkInfo = bannerPlanData.getTkInfo();
                if (bannerPlanData.hasTkInfo()) {
                    LocalStore shared = new LocalStore(context1, "getConfig");
                    shared.put("webUrl", tkInfo.getWebUrl());
                    shared.put("tkPid", tkInfo.getAndroidPid());
                    shared.put("nick", tkInfo.getNick());
                    shared.put("accessToken", tkInfo.getAccessToken());
                    shared.put("accessTokenTime", tkInfo.getAccessTokenTime());
                    shared.put("accessRefresh", tkInfo.getRefreshTokenTime());
                }

                // With resultType 1 the server's tgUrl is converted and opened, and
                // LingQuanActivity gets it under "twoTickUrl" if starting the link throws.
                if (bannerPlanData.getResultType() == 1) {
                    String tgUrl = bannerPlanData.getTgUrl();
                    UrlConverter urlConverter = new UrlConverter();
                    String couponURL = urlConverter.convert(tgUrl);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponURL));
                        context1.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent intent = new Intent(context1, LingQuanActivity.class);
                        intent.putExtra("twoTickUrl", tgUrl);
                        context1.startActivity(intent);
                    }
                } else {
                    if (jumpType == 1) {
                        openWithPid(context1, bannerItem.getTgUrl(), helper.androidPid);
                    }
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
            }
        });
    }


    /**
     * clickUrl must be non-null, since the fallback calls clickUrl.equals; jumpTkSearch passes ""
     * to mean none. resultType 1 with an empty quanRemark reloads the coupon from the query part
     * of tgUrl, resultType 1 with a remark opens tgUrl itself, and any other resultType opens
     * clickUrl if given, otherwise the default coupon URL.
     */
    public void requestSearchPlan(Activity activity, final long itemId, long sellerId, String clickUrl) {
        String url = "https://app.server.example/api/searchplan";
        Pid.TKInfo.Builder tkInfoBuilders = Pid.TKInfo.newBuilder()
                .setWebUrl(config.webUrl)
                .setAndroidPid(config.tkPid)
                .setIosPid("")
                .setNick(config.nick)
                .setAccessToken(config.accessToken)
                .setAccessTokenTime(config.accessTokenTime)
                .setRefreshTokenTime(config.accessRefresh);

        TbSearchPlan.SearchPlanParams.Builder searchPlanParamsBuilder = TbSearchPlan.SearchPlanParams.newBuilder()
                .setItemId(itemId)
                .setPid(config.androidPid)
                .setTkId(config.tkid)
                .setApiType(config.apiType)
                .setD(DeviceUtil.getDeviceInfo(context))
                .setTkInfo(tkInfoBuilders)
                .setSellerId(sellerId);

        //创建请求包
        TbSearchPlan.SearchPlanParams searchPlanParams = searchPlanParamsBuilder.build();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            searchPlanParams.writeTo(outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //将请求包转成 byte 数组
        byte[] dataBytes = outputStream.toByteArray();
        HashMap<String, String> headersMaps = new HashMap<String, String>();
        headersMaps.put("url", url);
        headersMaps.put("etag", "1");


        LocalStore shared = new LocalStore(context, "login");
        String token = shared.getString("openid");
        if (token == null) {
            token = "1";
        }
        headersMaps.put("openid", token);


        HttpHelper.post(dataBytes, headersMaps, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                TbSearchPlan.SearchPlanData searchPlanData = TbSearchPlan.SearchPlanData.parseFrom(response.body().bytes());
                Pid.TKInfo tkInfo = searchPlanData.getTkInfo();
                if (searchPlanData.hasTkInfo()) {
                    LocalStore shared = new LocalStore(context, "getConfig");
                    shared.put("webUrl", tkInfo.getWebUrl());
                    shared.put("tkPid", tkInfo.getAndroidPid());
                    shared.put("nick", tkInfo.getNick());
                    shared.put("accessToken", tkInfo.getAccessToken());
                    shared.put("accessTokenTime", tkInfo.getAccessTokenTime());
                    shared.put("accessRefresh", tkInfo.getRefreshTokenTime());
                }

                if (searchPlanData.getResultType() == 1) {
                    String tgUrl = searchPlanData.getTgUrl();
                    String quanRemark = searchPlanData.getQuanRemark();
                    if (quanRemark == null || quanRemark.equals("")) {
                        // Keeps the text after the first "?", e.g. "a/b?x=1&y=2" gives "x=1&y=2";
                        // with no "?" indexOf is -1, so the whole tgUrl is passed as the query.
                        String clickUrlQuery = tgUrl.substring(tgUrl.indexOf("?") + 1);
                        loadCouponUrl(activity, itemId, clickUrlQuery);
                    } else {
                        // With a remark present, tgUrl is opened as is through the three-way
                        // choice.
                        if (AppInstalls.isInstalled(context, "com.taobao.taobao")) {
                            if (config.jumpBC == 1) {
                                showTradePage(activity, tgUrl);
                            } else {
                                UrlConverter urlConverter = new UrlConverter();
                                String couponURL = urlConverter.convert(tgUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponURL));
                                context.startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(context, LingQuanActivity.class);
                            intent.putExtra("twoTickUrl", tgUrl);
                            context.startActivity(intent);
                        }
                    }
                } else {
                    // Reached for any resultType other than 1.
                    if (!clickUrl.equals("")) {
                        openCouponUrl(activity, clickUrl);
                    } else {
                        loadCouponUrl(activity, itemId, "");
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
            }
        });
    }


    /**
     * Must run on the main thread because the loading dialog is created and shown here directly.
     * Request fields come from the search bean with rateType fixed at 0 and outId at 1; resultType
     * 1 opens the server's tgUrl, anything else falls back to openEdetailSearch. Both callbacks
     * post the dialog's dismissal through handler.
     */
    public void requestItemPlanSearch(final Activity activity, GoodsSearchData.ResultBean.ItemsBean itemsBean) {
        String url = "https://app.server.example/api/itemplan";

        loadingDialog = new LoadingDialog(context, "正在加载中...");
        loadingDialog.show();


        Pid.TKInfo.Builder tkInfoBuilders = Pid.TKInfo.newBuilder()
                .setWebUrl(config.webUrl)
                .setAndroidPid(config.tkPid)
                .setIosPid("")
                .setNick(config.nick)
                .setAccessToken(config.accessToken)
                .setAccessTokenTime(config.accessTokenTime)
                .setRefreshTokenTime(config.accessRefresh);

        // The search bean's itemType goes out as the jump type and its usernumberid as the seller
        // id.
        jumpPlanBuilder = JumpPlan.JumpPlanParams.newBuilder()
                .setItemId(itemsBean.getNid())
                .setActivityId(itemsBean.getActivityId())
                .setPid(config.androidPid)
                .setIsTmall(itemsBean.getIsTmall())
                .setRateType(0)
                .setTkId(config.tkid)
                .setOutId(1)
                .setApiType(config.apiType)
                .setD(DeviceUtil.getDeviceInfo(context))
                .setTkInfo(tkInfoBuilders)
                .setJumpType(itemsBean.getItemType())
                .setSellerId(itemsBean.getUsernumberid())
                .setExtId(itemsBean.getExtid());

        //创建请求包
        JumpPlan.JumpPlanParams jumpPlanParams = jumpPlanBuilder.build();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            jumpPlanParams.writeTo(outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //将请求包转成 byte 数组
        byte[] dataBytes = outputStream.toByteArray();
        HashMap<String, String> headersMaps = new HashMap<String, String>();
        headersMaps.put("url", url);
        headersMaps.put("etag", "1");


        LocalStore shared = new LocalStore(context, "login");
        String token = shared.getString("openid");
        if (token == null) {
            token = "1";
        }
        headersMaps.put("openid", token);


        HttpHelper.post(dataBytes, headersMaps, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                JumpPlan.JumpPlanData jumpItemData = JumpPlan.JumpPlanData.parseFrom(response.body().bytes());
                Pid.TKInfo tkInfo = jumpItemData.getTkInfo();
                if (jumpItemData.hasTkInfo()) {
                    LocalStore shared = new LocalStore(context, "getConfig");
                    shared.put("webUrl", tkInfo.getWebUrl());
                    shared.put("tkPid", tkInfo.getAndroidPid());
                    shared.put("nick", tkInfo.getNick());
                    shared.put("accessToken", tkInfo.getAccessToken());
                    shared.put("accessTokenTime", tkInfo.getAccessTokenTime());
                    shared.put("accessRefresh", tkInfo.getRefreshTokenTime());
                }

                // resultType 1 opens tgUrl through the three-way choice; any other value uses the
                // locally built edetail link.
                if (jumpItemData.getResultType() == 1) {
                    String tgUrl = jumpItemData.getTgUrl();
                    if (AppInstalls.isInstalled(context, "com.taobao.taobao")) {
                        if (config.jumpBC == 1) {
                            showTradePage(activity, tgUrl);
                        } else {
                            UrlConverter urlConverter = new UrlConverter();
                            String couponURL = urlConverter.convert(tgUrl);

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponURL));
                            context.startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(context, LingQuanActivity.class);
                        intent.putExtra("twoTickUrl", tgUrl);
                        context.startActivity(intent);
                    }
                } else {
                    // The same local link jumpGoodsSearch builds when isAutoJump is 0.
                    openEdetailSearch(activity, itemsBean);
                }
                // Dismissal is posted after the route has been started, so the dialog stays up
                // until then.
                handler.post(new Runnable() {  //被线程调用的方法一定要UI不然会崩溃
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                handler.post(new Runnable() {  //被线程调用的方法一定要UI不然会崩溃
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Item counterpart of requestItemPlanSearch that also sends the item's rate type, jump type,
     * seller, ext id and seal start and end times. resultType 1 opens tgUrl through the usual
     * three-way choice, 3 shows quanRemark as a toast and opens nothing, and any other value falls
     * back to jumpByType locally.
     */
    public void requestItemPlan(final Activity activity, Pid.ItemModel itemModel) {
        String url = "https://app.server.example/api/itemplan";

        loadingDialog = new LoadingDialog(context, "正在加载中...");
        loadingDialog.show();

        Pid.TKInfo.Builder tkInfoBuilders = Pid.TKInfo.newBuilder()
                .setWebUrl(config.webUrl)
                .setAndroidPid(config.tkPid)
                .setIosPid("")
                .setNick(config.nick)
                .setAccessToken(config.accessToken)
                .setAccessTokenTime(config.accessTokenTime)
                .setRefreshTokenTime(config.accessRefresh);

        jumpPlanBuilder = JumpPlan.JumpPlanParams.newBuilder()
                .setItemId(itemModel.getItemId())
                .setActivityId(itemModel.getQuanActivityId())
                .setPid(config.androidPid)
                .setIsTmall(itemModel.getIsTmall())
                .setRateType(itemModel.getRateType())
                .setTkId(config.tkid)
                .setOutId(1)
                .setApiType(config.apiType)
                .setD(DeviceUtil.getDeviceInfo(context))
                .setTkInfo(tkInfoBuilders)
                .setJumpType(itemModel.getJumpType())
                .setSellerId(itemModel.getSellerId())
                .setExtId(itemModel.getExtId())
                .setSealStartTime(itemModel.getSealStartTime())
                .setSealEndTime(itemModel.getSealEndTime());

        //创建请求包
        JumpPlan.JumpPlanParams jumpPlanParams = jumpPlanBuilder.build();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            jumpPlanParams.writeTo(outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //将请求包转成 byte 数组
        byte[] dataBytes = outputStream.toByteArray();
        HashMap<String, String> headersMaps = new HashMap<String, String>();
        headersMaps.put("url", url);
        headersMaps.put("etag", "1");


        LocalStore shared = new LocalStore(context, "login");
        String token = shared.getString("openid");
        if (token == null) {
            token = "1";
        }
        headersMaps.put("openid", token);


        HttpHelper.post(dataBytes, headersMaps, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                JumpPlan.JumpPlanData jumpItemData = JumpPlan.JumpPlanData.parseFrom(response.body().bytes());
                Pid.TKInfo tkInfo = jumpItemData.getTkInfo();
                if (jumpItemData.hasTkInfo()) {
                    LocalStore shared = new LocalStore(context, "getConfig");
                    shared.put("webUrl", tkInfo.getWebUrl());
                    shared.put("tkPid", tkInfo.getAndroidPid());
                    shared.put("nick", tkInfo.getNick());
                    shared.put("accessToken", tkInfo.getAccessToken());
                    shared.put("accessTokenTime", tkInfo.getAccessTokenTime());
                    shared.put("accessRefresh", tkInfo.getRefreshTokenTime());
                }

                // Checked for 1, then 3; values such as 0 or 2 reach jumpByType.
                int resultType = jumpItemData.getResultType();
                if (resultType == 1) {
                    String tgUrl = jumpItemData.getTgUrl();
                    if (AppInstalls.isInstalled(context, "com.taobao.taobao")) {
                        if (config.jumpBC == 1) {
                            showTradePage(activity, tgUrl);
                        } else {
                            UrlConverter urlConverter = new UrlConverter();
                            String couponURL = urlConverter.convert(tgUrl);

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponURL));
                            context.startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(context, LingQuanActivity.class);
                        intent.putExtra("twoTickUrl", tgUrl);
                        context.startActivity(intent);
                    }
                } else if (resultType == 3) {
                    handler.post(new Runnable() {  //被线程调用的方法一定要UI不然会崩溃
                        @Override
                        public void run() {
                            Toast.makeText(context, "" + jumpItemData.getQuanRemark(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Falls back to the item's own jumpType route, including that route's network
                    // lookups.
                    jumpByType(activity, itemModel);
                }
                handler.post(new Runnable() {  //被线程调用的方法一定要UI不然会崩溃
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                handler.post(new Runnable() {  //被线程调用的方法一定要UI不然会崩溃
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
            }
        });
    }


    /**
     * Search-bean version of openEdetailLink: itemType rather than rateType decides the dx=1
     * suffix, and getNid and getActivityId fill the link. Example: itemType 3 gives a link ending
     * pid=androidPid&src=ztt_ztt and that same tail as pidQuery.
     */
    public void openEdetailSearch(Activity activity, GoodsSearchData.ResultBean.ItemsBean itemsBean) {
        String url;
        if (itemsBean.getItemType() == 3) {
            url = "http://uland.taobao.com/coupon/edetail?activityId=" + itemsBean.getActivityId() + "&itemId=" + itemsBean.getNid() + "&pid=" + config.androidPid + "&src=ztt_ztt";
            pidQuery = config.androidPid + "&src=ztt_ztt";
        } else {
            url = "http://uland.taobao.com/coupon/edetail?activityId=" + itemsBean.getActivityId() + "&itemId=" + itemsBean.getNid() + "&pid=" + config.androidPid + "&src=ztt_ztt&dx=1";
            pidQuery = config.androidPid + "&src=ztt_ztt&dx=1";
        }
        if (AppInstalls.isInstalled(context, "com.taobao.taobao")) {
            if (config.jumpBC == 1) {
                showTradePage(activity, url);
            } else {
                try {
                    encodedUrl = URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String couponUrl = urlPrefix + encodedUrl;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponUrl));
                context.startActivity(intent);
            }
        } else {
            // Without com.taobao.taobao, LingQuanActivity gets the activity id, the nid as a
            // string, pidQuery and TAG "URL_TB".
            Intent intent = new Intent(context, LingQuanActivity.class);
            intent.putExtra("ActivityId", itemsBean.getActivityId());
            intent.putExtra("Nid", "" + itemsBean.getNid());
            intent.putExtra("Pid", pidQuery);
            intent.putExtra("TAG", "URL_TB");
            context.startActivity(intent);
        }
    }

    /**
     * Unlike the plan requests, the reply is used unconditionally: there is no resultType check
     * and no TK info is saved. Its tgUrl goes through the installed / jumpBC / LingQuanActivity
     * choice.
     */
    public void requestItemUrl(final Activity activity, Pid.ItemModel itemModel) {
        String url = "https://app.server.example/api/itemurl";
        JumpUrl.JumpUrlParams.Builder jumpUrlBuilder;

        // TK info is attached only when config.tkInfo is non-null. Otherwise the request carries
        // the item fields alone.
        if (config.tkInfo != null) {
            // The builder is kept in the tkInfoBuilder field; setTkInfo is the only difference
            // between the two branches.
            tkInfoBuilder = Pid.TKInfo.newBuilder()
                    .setWebUrl(config.webUrl)
                    .setAndroidPid(config.tkPid)
                    .setIosPid("")
                    .setNick(config.nick)
                    .setAccessToken(config.accessToken)
                    .setAccessTokenTime(config.accessTokenTime)
                    .setRefreshTokenTime(config.accessRefresh);

            jumpUrlBuilder = JumpUrl.JumpUrlParams.newBuilder()
                    .setItemId(itemModel.getItemId())
                    .setActivityId(itemModel.getQuanActivityId())
                    .setPid(config.androidPid)
                    .setIsTmall(itemModel.getIsTmall())
                    .setRateType(itemModel.getRateType())
                    .setTkId(config.tkid)
                    .setOutId(1)
                    .setApiType(config.apiType)
                    .setD(DeviceUtil.getDeviceInfo(context))
                    .setTkInfo(tkInfoBuilder);
        } else {
            jumpUrlBuilder = JumpUrl.JumpUrlParams.newBuilder()
                    .setItemId(itemModel.getItemId())
                    .setActivityId(itemModel.getQuanActivityId())
                    .setPid(config.androidPid)
                    .setIsTmall(itemModel.getIsTmall())
                    .setRateType(itemModel.getRateType())
                    .setTkId(config.tkid)
                    .setOutId(1)
                    .setApiType(config.apiType)
                    .setD(DeviceUtil.getDeviceInfo(context));
        }

        JumpUrl.JumpUrlParams jumpUrlParams = jumpUrlBuilder.build();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            jumpUrlParams.writeTo(outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] dataBytes = outputStream.toByteArray();
        HashMap<String, String> headersMaps = new HashMap<String, String>();
        headersMaps.put("url", url);
        headersMaps.put("etag", "1");

        // Same openid header rule as the plan requests: the stored value, or "1" when none is
        // stored.
        LocalStore shared = new LocalStore(context, "login");
        String token = shared.getString("openid");
        if (token == null) {
            token = "1";
        }
        headersMaps.put("openid", token);


        HttpHelper.post(dataBytes, headersMaps, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                JumpUrl.JumpUrlData jumpUrlData = JumpUrl.JumpUrlData.parseFrom(response.body().bytes());

                // An unset protobuf string reads as "", so with com.taobao.taobao installed and
                // jumpBC 1 an empty tgUrl reaches showTradePage, which opens nothing.
                String tgUrl = jumpUrlData.getTgUrl();
                if (AppInstalls.isInstalled(context, "com.taobao.taobao")) {
                    if (config.jumpBC == 1) {
                        showTradePage(activity, tgUrl);
                    } else {
                        UrlConverter urlConverter = new UrlConverter();
                        String couponURL = urlConverter.convert(tgUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponURL));
                        context.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(context, LingQuanActivity.class);
                    intent.putExtra("twoTickUrl", tgUrl);
                    context.startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
            }
        });
    }
}
