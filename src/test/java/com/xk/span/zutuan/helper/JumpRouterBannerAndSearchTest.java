/*
 * Drives a JumpRouter built over a bare Robolectric activity against the stub server, and checks
 * what each banner, whole-network search result, plan answer and coupon lookup ends up opening.
 * Every test stores an edited copy of the fetched pid config through router() before it constructs
 * the router, so each config change comes with a freshly built router. Outcomes are read from
 * three places: the shadow activity's started intents, AlibcTrade's recorded last page and the
 * stub server's request log. Routes that wait on the network are read through started(), which
 * polls. Routes that open a screen at once are read with getNextStartedActivity directly.
 */
package com.xk.span.zutuan.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.google.gson.Gson;
import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.model.TbGoodsSearchData;
import com.xk.span.zutuan.model.TkSearchData;
import com.xk.span.zutuan.ui.activity.LauncherActivity;
import com.xk.span.zutuan.ui.activity.LingQuanActivity;
import com.xk.span.zutuan.ui.activity.PdLiveActivity;
import com.xk.span.zutuan.ui.activity.TbSearchDetailActivity;
import com.xk.span.zutuan.ui.activity.ThemeActivity;
import com.xk.span.zutuan.ui.activity.ThemeOrderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.UnaryOperator;

import model.Banner;
import model.Pid;
import stubserver.StubServer;

/** Routing a banner, and a whole-network (Taobao or taoke) search result. */
@RunWith(RobolectricTestRunner.class)
public class JumpRouterBannerAndSearchTest {
    /**
     * Pid the stub config is expected to hand out; expected promotion links are built as
     * "e=<itemId>-" + PID, so for example id 560100601 gives "...e=560100601-mm_120_340_560".
     */
    private static final String PID = "mm_120_340_560";
    /**
     * Prefix of the Taobao app deep link; expected data strings append the URI-encoded h5 target
     * to it.
     */
    private static final String DEEP = "taobao://m.taobao.com/tbopen/index.html?action=ali.open.nav&module=h5&bootImage=0&h5Url=";
    /**
     * Banner target whose {pid} placeholder the router is expected to replace with PID.
     */
    private static final String H5 = "http://app.shop.example/h5/order?pid={pid}";
    private Pid.Config config;
    private Activity activity;

    /**
     * The server must run before fetchPidData can load the config. AlibcTrade is reset so lastPage
     * from an earlier test cannot satisfy an assertion. Sign-in is written last because it needs
     * the activity as its context.
     */
    @Before
    public void start() {
        AppTestSupport.startServer();
        AlibcTrade.reset();
        config = AppTestSupport.fetchPidData().getConfig();   // isAutoJump 1, isUseDetail 0, jumpBC 0
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        signIn(true);
    }

    /**
     * Writes the login flag to the same key and pref file the router reads; with false, routes
     * that need sign-in open nothing.
     */
    private void signIn(boolean in) {
        PrefUtil.put(activity, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, in, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
    }

    /**
     * c -> c keeps the fetched values; other edits change one switch, such as setIsUseDetail(1). A
     * new router is built after every store.
     */
    private JumpRouter router(UnaryOperator<Pid.Config.Builder> edit) {
        LauncherActivity.storeConfig(activity, edit.apply(config.toBuilder()).build());
        return new JumpRouter(activity);
    }

    /**
     * The id doubles as the item id in the expected plan link, and outId is what theme screens
     * receive.
     */
    private static Banner.BannerItem banner(int id, int type, int outId) {
        return Banner.BannerItem.newBuilder().setId(id).setJumpType(type).setTgUrl(H5).setOutId(outId).build();
    }

    private static <T> T bean(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    /**
     * Polls until a start is recorded, then consumes it, so the next call sees only the following
     * start.
     */
    private Intent started() {
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void themeBannersOpenTheirScreensWithOutId() {
        JumpRouter router = router(c -> c);
        Class<?>[] screens = {ThemeActivity.class, ThemeOrderActivity.class, PdLiveActivity.class};
        for (int type = 5; type <= 7; type++) {
            router.jumpBanner(activity, 0, banner(1, type, 100 + type));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[type - 5].getName(), intent.getComponent().getClassName());
            assertEquals(100 + type, intent.getIntExtra("outId", 0));
        }
        // Nothing is read after the type-4 banner, so the assertNull below covers both it and the
        // signed-out type-5 banner.
        router.jumpBanner(activity, 0, banner(1, 4, 0));   // yuobao banners open only through the plan
        signIn(false);
        router.jumpBanner(activity, 0, banner(1, 5, 105));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void h5BannerFillsPidOrAsksBannerPlan() {
        JumpRouter router = router(c -> c);
        String filled = "http://app.shop.example/h5/order?pid=" + PID;
        router.jumpBanner(activity, 0, banner(7, 1, 0));
        assertEquals(DEEP + Uri.encode(filled), shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);   // no app takes the taobao:// link
        router.jumpBanner(activity, 0, banner(7, 1, 0));
        assertEquals(filled, shadowOf(activity).getNextStartedActivity().getStringExtra("twoTickUrl"));
        router.jumpBanner(activity, 1, banner(560100601, 1, 0));   // plan: promotion link
        assertEquals("https://s.click.taobao.com/t?e=560100601-" + PID, started().getStringExtra("twoTickUrl"));
        router.jumpBanner(activity, 1, banner(7, 4, 0));   // no plan: the banner's own link
        assertEquals(filled, started().getStringExtra("twoTickUrl"));
        assertEquals(2, StubServer.requests("app.server.example/api/bannerplan").size());
    }

    @Test
    public void couponBannerLooksUpItemCoupon() {
        JumpRouter router = router(c -> c);
        String link = "https://s.click.taobao.com/t?e=560100104-" + PID;
        router.jumpBanner(activity, 3, banner(560100104, 2, 0));
        assertEquals(DEEP + Uri.encode(link), started().getDataString());
        assertNull(StubServer.requests("/cp/coupon").get(0).param("dx"));

        shadowOf(activity.getApplication()).checkActivities(true);
        router.jumpBanner(activity, 0, banner(560100104, 2, 0));
        Intent intent = started();
        assertEquals(link, intent.getStringExtra("clickUrl"));
        assertEquals("WQ", intent.getStringExtra("TAG"));
        assertEquals("1", StubServer.requests("/cp/coupon").get(1).param("dx"));
    }

    @Test
    public void tbSearchResultOpensItsCouponLinkOrDetail() {
        String link = "https://uland.taobao.com/coupon/edetail?itemId=560100101&pid=" + PID;
        TbGoodsSearchData.ResultsBean result = bean("{\"num_iid\":560100101,\"seller_id\":2271924865,"
                + "\"coupon_click_url\":\"" + link + "\"}", TbGoodsSearchData.ResultsBean.class);
        router(c -> c).jumpTbSearch(activity, result, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LingQuanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(link, intent.getStringExtra("twoTickUrl"));
        router(c -> c.setIsUseDetail(1)).jumpTbSearch(activity, result, 1);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TbSearchDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(560100101, ((TbGoodsSearchData.ResultsBean) intent.getSerializableExtra("item")).getNum_iid());

        AppTestSupport.installApp("com.taobao.taobao");
        router(c -> c.setJumpBC(1)).openCouponUrl(activity, link);
        assertEquals(link, AlibcTrade.lastPage.getUrl());
        router(c -> c).openCouponUrl(activity, link);
        assertEquals(DEEP + Uri.encode(link), shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, StubServer.requests("app.server.example").size());
    }

    @Test
    public void searchPlanAnswersChooseTheLink() {
        AppTestSupport.signIn("ann", "tb1");
        JumpRouter router = router(c -> c);
        router.jumpTbSearch(activity, bean("{\"num_iid\":560100305,\"coupon_click_url\":\"\"}", TbGoodsSearchData.ResultsBean.class), 1);
        assertEquals("https://s.click.taobao.com/t?e=560100305-" + PID, started().getStringExtra("twoTickUrl"));
        assertEquals("openid-ann", StubServer.requests("api/searchplan").get(0).headers.get("openid"));
        // plan without remark: the coupon is looked up with the plan link's query
        router.requestSearchPlan(activity, 560100602, 0, "");
        Intent intent = started();
        assertEquals("https://s.click.taobao.com/t?e=560100602-" + PID, intent.getStringExtra("clickUrl"));
        assertEquals("WQ", intent.getStringExtra("TAG"));
        assertEquals("itemId=560100602&pid=" + PID + "&src=ztt_ztt", StubServer.requests("/cp/coupon").get(0).query);
        // no plan: the result's own link, else a coupon lookup
        router.requestSearchPlan(activity, 560100101, 0, "https://s.click.taobao.com/t?e=1");
        assertEquals("https://s.click.taobao.com/t?e=1", started().getStringExtra("twoTickUrl"));
        TkSearchData.ResultsBean tk = bean("{\"num_iid\":560100101,\"seller_id\":2271924865}", TkSearchData.ResultsBean.class);
        router.jumpTkSearch(activity, tk);
        assertEquals("https://s.click.taobao.com/t?e=560100101-" + PID, started().getStringExtra("clickUrl"));
        assertEquals(4, StubServer.requests("api/searchplan").size());
        router(c -> c.setIsAutoJump(0)).jumpTkSearch(activity, tk);
        assertEquals("https://s.click.taobao.com/t?e=560100101-" + PID, started().getStringExtra("clickUrl"));
        assertEquals(4, StubServer.requests("api/searchplan").size());
    }

    @Test
    public void couponLookupFailureRetriesDefaultQueryAndDeepLinks() {
        StubServer.dropNext(1, "/cp/coupon");
        JumpRouter router = router(c -> c);
        router.loadCouponUrl(activity, 560100405, "itemId=560100405&pid=mm_9&src=ztt_ztt");
        assertEquals("https://s.click.taobao.com/t?e=560100405-" + PID, started().getStringExtra("clickUrl"));
        assertEquals(2, StubServer.requests("/cp/coupon").size());

        AppTestSupport.installApp("com.taobao.taobao");
        router.loadCouponUrl(activity, 560100405, "");
        assertEquals(DEEP + Uri.encode("https://s.click.taobao.com/t?e=560100405-" + PID), started().getDataString());
    }
}
