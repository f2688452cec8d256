/*
 * Routes a tap on a Pid.ItemModel through JumpRouter.jumpItemWithConfirm and checks each branch:
 * sign-in via an EventBus login request, the confirm dialog, in-app detail, the Baichuan detail
 * page, the item plan and the local routes chosen by jump type and rate type. One test goes
 * through the real MainActivity home list, and the others call the router directly. Config edits
 * are stored before each new router is built. Results are read from started intents, toasts,
 * AlibcTrade's recorded page and taoke params, and the stub server's request log.
 */
package com.xk.span.zutuan.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.adapter.BaseChildAdapter;
import com.xk.span.zutuan.common.LoadingDialog;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.ui.activity.GoodsDetailActivity;
import com.xk.span.zutuan.ui.activity.LauncherActivity;
import com.xk.span.zutuan.ui.activity.LingQuanActivity;
import com.xk.span.zutuan.ui.activity.MainActivity;
import com.xk.span.zutuan.ui.fragment.HomePageFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.UnaryOperator;

import model.Pid;
import stubserver.StubServer;

/** Routing a tap on an item: sign-in, confirm, in-app or Baichuan detail, the item plan and the local routes. */
@RunWith(RobolectricTestRunner.class)
public class JumpRouterItemTest {
    /**
     * Expected pid; the Baichuan test also expects its last segment, "560", as the adzone id.
     */
    private static final String PID = "mm_120_340_560";
    private Pid.PidData pidData;
    private Activity activity;
    /**
     * Incremented only while this test object is registered on EventBus.
     */
    private int loginRequests;

    @Subscribe
    public void onLoginRequest(LoginEvents.LoginRequestEvent event) {
        loginRequests++;
    }

    @Before
    public void start() {
        AppTestSupport.startServer();
        AlibcTrade.reset();
        // The whole PidData is kept, not just the config, because openMain needs it and the
        // Baichuan app key comes from it.
        pidData = AppTestSupport.fetchPidData();   // isAutoJump 1, isUseDetail 0, jumpBC 0, appKey set
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefUtil.put(activity, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, true, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
    }

    private JumpRouter router(UnaryOperator<Pid.Config.Builder> edit) {
        LauncherActivity.storeConfig(activity, edit.apply(pidData.getConfig().toBuilder()).build());
        return new JumpRouter(activity);
    }

    /**
     * The coupon activity id is "act" + id, so item 560100101 must reach LingQuanActivity with
     * ActivityId "act560100101".
     */
    private static Pid.ItemModel item(long id, int jumpType, int rateType) {
        return Pid.ItemModel.newBuilder().setItemId(id).setJumpType(jumpType).setRateType(rateType)
                .setQuanActivityId("act" + id).build();
    }

    private Intent started(Activity host) {
        AppTestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void hotItemTapConfirmsThenOpensPlanLink() {
        MainActivity main = AppTestSupport.openMain(pidData);
        HomePageFragment home = (HomePageFragment) AppTestSupport.showTab(main, 0);
        RecyclerView hot = (RecyclerView) ((BaseChildAdapter) home.viewPager.getAdapter()).getItem(0).getView();
        AppTestSupport.click(hot.getChildAt(1));   // 560100801, 15 yuan off: asks to confirm first
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StubServer.requests("itemplan").isEmpty());
        AppTestSupport.click(confirm.getWindow().findViewById(R.id.text_queDing));
        assertFalse(confirm.isShowing());
        Intent intent = started(main);
        assertEquals(LingQuanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://s.click.taobao.com/t?e=560100801-" + PID, intent.getStringExtra("twoTickUrl"));
        AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signedOutAsksForSignInAndOpensNothing() {
        PrefUtil.put(activity, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
        EventBus.getDefault().register(this);
        router(c -> c).jumpItemWithConfirm(activity, true, item(560100101, 0, 1));
        EventBus.getDefault().unregister(this);
        assertEquals(1, loginRequests);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void detailInAppThenBaichuanWhenTaobaoInstalled() {
        Pid.ItemModel item = item(560100105, 5, 1).toBuilder().setIsBaichuanJump(1).build();
        router(c -> c.setIsUseDetail(1)).jumpItemWithConfirm(activity, false, item);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(item, detail.getSerializableExtra("item"));

        // Without the Taobao app the item goes its local way: type 5 asks the item-URL endpoint.
        router(c -> c.setIsAutoJump(0)).jumpItemWithConfirm(activity, false, item);
        assertEquals("https://s.click.taobao.com/t?e=560100105-" + PID, started(activity).getStringExtra("twoTickUrl"));
        assertNull(AlibcTrade.lastPage);

        AppTestSupport.installApp("com.taobao.taobao");
        router(c -> c).jumpItemWithConfirm(activity, false, item);
        assertEquals("560100105", ((AlibcDetailPage) AlibcTrade.lastPage).getItemId());
        assertEquals(PID, AlibcTrade.lastTaokeParams.pid);
        assertEquals("560", AlibcTrade.lastTaokeParams.adzoneid);
        assertEquals("23456789", AlibcTrade.lastTaokeParams.extraParams.get("taokeAppkey"));
        assertTrue(StubServer.requests("itemplan").isEmpty());
    }

    @Test
    public void planRefusalToastsAndNoPlanRoutesLocally() {
        JumpRouter router = router(c -> c);
        router.jumpItemWithConfirm(activity, false, item(560100303, 0, 1));   // plan 3: coupons gone
        AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("的优惠券已领完"));
        AppTestSupport.waitFor(() -> !router.loadingDialog.isShowing());

        router.jumpItemWithConfirm(activity, false, item(560100101, 0, 1));   // no plan: edetail link
        Intent intent = started(activity);
        assertEquals(LingQuanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("act560100101", intent.getStringExtra("ActivityId"));
        assertEquals("560100101", intent.getStringExtra("Nid"));
        assertEquals(PID + "&src=ztt_ztt&dx=1", intent.getStringExtra("Pid"));
        assertEquals("URL_TB", intent.getStringExtra("TAG"));
        assertEquals(2, StubServer.requests("app.server.example/api/itemplan").size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void localRoutesByJumpType() {
        JumpRouter router = router(c -> c.setIsAutoJump(0));
        router.jumpItemWithConfirm(activity, false, item(560100201, 0, 3));
        assertEquals(PID + "&src=ztt_ztt", shadowOf(activity).getNextStartedActivity().getStringExtra("Pid"));
        Pid.ItemModel url = item(560100103, 1, 1).toBuilder().setTgUrl("https://s.click.taobao.com/t?e=560100103-{pid}").build();
        router.jumpItemWithConfirm(activity, false, url);
        assertEquals(PID, shadowOf(activity).getNextStartedActivity().getStringExtra("Pid"));
        router.jumpItemWithConfirm(activity, false, item(560100701, 3, 1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        AppTestSupport.installApp("com.taobao.taobao");
        router.jumpItemWithConfirm(activity, false, url);
        assertEquals("taobao://m.taobao.com/tbopen/index.html?action=ali.open.nav&module=h5&bootImage=0&h5Url="
                + Uri.encode("https://s.click.taobao.com/t?e=560100103-" + PID),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(StubServer.requests("app.server.example").isEmpty());
    }

    @Test
    public void rateCouponLinkOpensOrFallsBackToClickLookup() {
        JumpRouter router = router(c -> c.setIsAutoJump(0));
        router.jumpItemWithConfirm(activity, false, item(560100201, 2, 3));   // coupon expired: no clickUrl
        AppTestSupport.waitFor(() -> StubServer.requests("/cp/coupon").size() == 1);
        assertNull(StubServer.requests("/cp/coupon").get(0).param("dx"));
        router.jumpItemWithConfirm(activity, false, item(560100104, 2, 1));
        Intent intent = started(activity);
        String link = "https://s.click.taobao.com/t?e=560100104-" + PID;
        assertEquals(link, intent.getStringExtra("clickUrl"));
        assertEquals("WQ", intent.getStringExtra("TAG"));
        assertEquals("1", StubServer.requests("/cp/coupon").get(1).param("dx"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        StubServer.dropNext(1, "/cp/coupon");
        router.jumpItemWithConfirm(activity, false, item(560100104, 2, 1));
        intent = started(activity);
        assertEquals("TDJ", intent.getStringExtra("TAG"));
        StubServer.Req click = StubServer.requests("g.click.taobao.com/display").get(0);
        assertEquals("itemid560100104", click.param("ct"));
        assertEquals("https://s.click.taobao.com/t?e=560100104-mm_120_340_999&pgid=" + click.param("pgid"),
                intent.getStringExtra("ds_item_click"));

        AppTestSupport.installApp("com.taobao.taobao");
        router.jumpItemWithConfirm(activity, false, item(560100104, 2, 1));
        assertEquals(link, Uri.parse(started(activity).getDataString()).getQueryParameter("h5Url"));
        router(c -> c.setIsAutoJump(0).setJumpBC(1)).jumpItemWithConfirm(activity, false, item(560100104, 2, 1));
        AppTestSupport.waitFor(() -> AlibcTrade.lastPage != null);
        assertEquals(link, AlibcTrade.lastPage.getUrl());
    }
}
