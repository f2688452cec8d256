/*
 * Runs the whole path of a search tap: it stores a config, launches SearchResultActivity with a
 * key, waits for AppResultFragment's adapter to fill, lays out the list and clicks its first row,
 * which JumpRouter.jumpGoodsSearch then routes. tap() waits for the latest dialog to close and
 * returns the next started intent, while click() only taps. The test object is registered on
 * EventBus for each test, so loginRequests counts the sign-in requests the router posts. The stub
 * server's request log shows whether the item plan was asked and what it carried.
 */
package com.xk.span.zutuan.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.model.GoodsSearchData;
import com.xk.span.zutuan.ui.activity.AppSearchDetailActivity;
import com.xk.span.zutuan.ui.activity.LauncherActivity;
import com.xk.span.zutuan.ui.activity.LingQuanActivity;
import com.xk.span.zutuan.ui.activity.SearchResultActivity;
import com.xk.span.zutuan.ui.fragment.AppResultFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import model.JumpPlan;
import model.Pid;
import stubserver.StubServer;

/** A tap on a search result, routed by JumpRouter.jumpGoodsSearch. */
@RunWith(RobolectricTestRunner.class)
public class JumpRouterSearchTest {
    Pid.Config config;
    SearchResultActivity activity;
    int loginRequests;

    @Before
    public void start() {
        AppTestSupport.startServer();
        config = AppTestSupport.fetchPidData().getConfig();
        // Every test starts signed in unless it overwrites this flag.
        PrefUtil.put(RuntimeEnvironment.getApplication(), PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, true,
                PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onLoginRequest(LoginEvents.LoginRequestEvent event) {
        loginRequests++;
    }

    /** Searches for key (one result), taps the result and returns the screen it asked to open. */
    private Intent tap(String key, Pid.Config.Builder change) {
        click(key, change);
        AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private void click(String key, Pid.Config.Builder change) {
        // The config must be stored before the activity is built, since the router is only created
        // inside it.
        LauncherActivity.storeConfig(RuntimeEnvironment.getApplication(), change.build());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("key", key);
        activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        AppResultFragment fragment = (AppResultFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Rows exist only after the results arrive and the adapter reports two items.
        AppTestSupport.waitFor(() -> fragment.goodsAdapter.getItemCount() == 2);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.searchApp_recy);
        // The list is measured and laid out at a fixed 1080x1920 so that a first child view exists
        // to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        AppTestSupport.click(list.getChildAt(0));
    }

    @Test
    public void signedOutOnlyAsksToSignIn() {
        PrefUtil.put(RuntimeEnvironment.getApplication(), PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false,
                PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
        assertNull(tap("T恤", config.toBuilder().setIsUseDetail(1)));
        assertEquals(1, loginRequests);
        assertEquals(0, StubServer.requests("/api/itemplan").size());
    }

    @Test
    public void detailSwitchOpensInAppDetail() {
        Intent intent = tap("T恤", config.toBuilder().setIsUseDetail(1));
        assertEquals(AppSearchDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(560100101L, ((GoodsSearchData.ResultBean.ItemsBean) intent.getSerializableExtra("item")).getNid());
        assertEquals(0, loginRequests);
    }

    @Test
    public void withoutAutoJumpOpensCouponLink() throws Exception {
        Intent intent = tap("T恤", config.toBuilder().setIsAutoJump(0));
        assertEquals(LingQuanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("d23f0824128b2f33", intent.getStringExtra("ActivityId"));
        assertEquals("560100101", intent.getStringExtra("Nid"));
        assertEquals("mm_120_340_560&src=ztt_ztt&dx=1", intent.getStringExtra("Pid"));
        assertEquals("mm_120_340_560&src=ztt_ztt", tap("连衣裙", config.toBuilder().setIsAutoJump(0)).getStringExtra("Pid"));

        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(taobao);
        String edetail = "http://uland.taobao.com/coupon/edetail?activityId=d23f0824128b2f33&itemId=560100101&pid=mm_120_340_560&src=ztt_ztt&dx=1";
        Intent app = tap("T恤", config.toBuilder().setIsAutoJump(0));
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals(edetail, Uri.parse(app.getDataString()).getQueryParameter("h5Url"));
        AlibcTrade.reset();
        assertNull(tap("T恤", config.toBuilder().setIsAutoJump(0).setJumpBC(1)));
        assertEquals(edetail, AlibcTrade.lastPage.getUrl());
    }

    @Test
    public void autoJumpFollowsItemPlan() throws Exception {
        AppTestSupport.signIn("ann", "tb1");
        Intent intent = tap("连衣裙", config.toBuilder());
        assertEquals("openid-ann", StubServer.requests("/api/itemplan").get(0).headers.get("openid"));
        JumpPlan.JumpPlanParams asked = JumpPlan.JumpPlanParams.parseFrom(StubServer.requests("/api/itemplan").get(0).body);
        assertEquals(560100102L, asked.getItemId());
        assertEquals("mm_120_340_560", asked.getPid());
        assertEquals(2258202938L, asked.getSellerId());
        assertEquals(LingQuanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://s.click.taobao.com/t?e=560100102-mm_120_340_560", intent.getStringExtra("twoTickUrl"));

        // No plan for the item: the coupon link is made locally.
        assertEquals("560100101", tap("T恤", config.toBuilder()).getStringExtra("Nid"));

        // A failed answer opens nothing.
        StubServer.failNext(1, "/api/itemplan");
        // click is used rather than tap so as not to wait on a dialog; the third itemplan request
        // fails, and the sleep leaves time for any late start before asserting none.
        click("连衣裙", config.toBuilder());
        AppTestSupport.waitFor(() -> StubServer.requests("/api/itemplan").size() == 3);
        Thread.sleep(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
