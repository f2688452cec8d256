/*
 * Robolectric tests for the action rows of the user tab. Each test opens MainActivity, shows tab 2
 * as UserFragment and clicks a row. It then checks the dialog, toast, clipboard or started Intent
 * that follows, or the call recorded in static fields such as AlibcTrade.lastPage and
 * OnekeyShare.lastShown. The expected texts and numbers are those the stub server returns. setUp
 * clears sticky EventBus events, so an event left from an earlier test cannot reach the new
 * fragment when it registers.
 */
package com.xk.span.zutuan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.page.AlibcMyCartsPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.common.LoadingDialog;
import com.xk.span.zutuan.helper.LocalStore;
import com.xk.span.zutuan.ui.activity.InviteWebViewActivity;
import com.xk.span.zutuan.ui.activity.MainActivity;
import com.xk.span.zutuan.ui.dialog.ShareDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import model.Pid;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentActionsTest {
    /**
     * The application context; clipboard, cache directory and LocalStore all go through it, so the
     * fragment and the test see the same state.
     */
    final Context context = RuntimeEnvironment.getApplication();
    MainActivity activity;
    UserFragment mine;

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(mine);
        // Signs the next test out of the user chosen through this system property.
        System.clearProperty(AlibcLogin.USER_PROPERTY);
    }

    void open() {
        activity = AppTestSupport.start();
        // Tab index 2 is expected to hold the UserFragment; the cast fails otherwise.
        mine = (UserFragment) AppTestSupport.showTab(activity, 2);
    }

    AlertDialog clickForDialog(View view) {
        AppTestSupport.click(view);
        // Returns the newest alert dialog of the test, so if the click opened none it returns an
        // earlier one or null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String clipboard() {
        // Used only after something was copied; with an empty clipboard getText() gives null and
        // this throws.
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    @Test
    public void clearCacheEmptiesCacheAndShowsNewSize() throws Exception {
        // Written before open so the size read at start includes it: 300 × 1024 bytes shows as
        // "300.0KB".
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "old"))) {
            out.write(new byte[300 * 1024]);
        }
        open();
        assertEquals("300.0KB", mine.clearText.getText().toString());
        AppTestSupport.click(mine.cacheClearLayout);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The click deletes the cache files while the loading dialog is still showing.
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        assertFalse(new File(context.getCacheDir(), "old").exists());
        // Hiding the dialog and showing the new size only happen after main-looper time passes;
        // one second is enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(loading.isShowing());
        assertEquals("0.0KB", mine.clearText.getText().toString());
    }

    @Test
    public void shareAppOffersFourTargets() {
        open();
        String[] labels = {"QQ", "QQ空间", "微信", "朋友圈"};
        String[] platforms = {QQ.NAME, QZone.NAME, Wechat.NAME, WechatMoments.NAME};
        // The dialog is opened again on each pass because picking a target closes it; adapter
        // position i must match labels[i] and platforms[i].
        for (int i = 0; i < 4; i++) {
            AppTestSupport.click(mine.shareAppLayout);
            ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
            GridView grid = (GridView) dialog.findViewById(R.id.share_gridView);
            View target = grid.getAdapter().getView(i, null, grid);
            assertEquals(labels[i], ((TextView) target.findViewById(R.id.text_share)).getText().toString());
            grid.performItemClick(target, i, i);
            assertFalse(dialog.isShowing());
            assertEquals(platforms[i], OnekeyShare.lastShown.getPlatform());
        }
        // The shared content is checked once, on the last share.
        assertEquals(context.getString(R.string.app_name), OnekeyShare.lastShown.getTitle());
        assertEquals("好物分享，领券更省钱", OnekeyShare.lastShown.getText());
        assertEquals("https://img.alicdn.com/tps/zutuan-icon.png", OnekeyShare.lastShown.getImageUrl());
        assertEquals("http://app.shop.example/download/android", OnekeyShare.lastShown.getUrl());
    }

    @Test
    public void serviceVersionTaobaoCodeAndVideo() {
        open();
        AlertDialog service = clickForDialog(mine.serviceLayout);
        assertEquals("微信：zutuan_kefu\nQQ：800800800", shadowOf(service).getMessage().toString());
        // Confirming copies only the first id from the message, not the whole text.
        AppTestSupport.click(service.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("zutuan_kefu", clipboard());

        assertEquals(View.VISIBLE, mine.newVersionImage.getVisibility());
        // With the stub config the version row shows its marker, and confirming the dialog starts
        // a view Intent for the download address.
        AppTestSupport.click(clickForDialog(mine.checkVersionLayout).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("http://app.shop.example/download/zutuan-2.1.0.apk", shadowOf(activity).getNextStartedActivity().getDataString());

        AppTestSupport.click(mine.tbOrderText);
        assertTrue(AlibcTrade.lastPage instanceof AlibcMyOrdersPage);
        // The order page is opened with the isv_code extra parameter.
        assertEquals("appisvcode", AlibcTrade.lastExParams.get("isv_code"));
        AppTestSupport.click(mine.shopCarText);
        assertTrue(AlibcTrade.lastPage instanceof AlibcMyCartsPage);

        AppTestSupport.click(mine.codeLayout);
        assertEquals("激活码复制成功", ShadowToast.getTextOfLatestToast());
        // The code is copied wrapped in currency marks and also kept in the "appCopy" store.
        assertEquals("￥ZT8888￥", clipboard());
        assertEquals("￥ZT8888￥", new LocalStore(context, "appCopy").getString("appCopy"));

        AppTestSupport.click(mine.playVideoLayout);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://app.shop.example/video/guide", video.getDataString());
        // The video row opens the guide address with a video MIME type.
        assertEquals("video/*", video.getType());
    }

    @Test
    public void emptyConfigHidesRowsAndSkipsVersionCheck() {
        // Starts with empty Pid data, so the config has none of the fields that turn these rows
        // on.
        mine = (UserFragment) AppTestSupport.showTab(AppTestSupport.openMain(Pid.PidData.getDefaultInstance()), 2);
        for (View row : new View[]{mine.serviceLayout, mine.newVersionImage, mine.yaoqingLayout, mine.jifenLayout, mine.playVideoLayout}) {
            assertEquals(View.GONE, row.getVisibility());
        }
        AppTestSupport.click(mine.checkVersionLayout);
        // With no config, the version row opens no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void invitePageCarriesInviteNumbers() {
        AppTestSupport.signIn("alice", "tb10001");
        open();
        // The score text appearing shows that the invite data has loaded; the Intent numbers come
        // from that same data.
        AppTestSupport.waitFor(() -> mine.jifenText.getText().toString().equals("360 积分"));
        AppTestSupport.click(mine.yaoqingLayout);
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(InviteWebViewActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("http://app.shop.example/invite", invite.getStringExtra("url"));
        assertEquals(12, invite.getIntExtra("inviteNum", 0));
        assertEquals(360, invite.getIntExtra("invitePoint", 0));
    }

    @Test
    public void invitePageAndPointsAskForSignIn() {
        open();
        // When not signed in, the points row asks for sign-in instead of opening.
        AlertDialog ask = clickForDialog(mine.jifenLayout);
        assertEquals("您还未登录，是否授权登录？", shadowOf(ask).getTitle().toString());
        System.setProperty(AlibcLogin.USER_PROPERTY, "bob");
        // With a user now set, confirming the invite row's question signs in and loads the invite
        // count, but no page is started.
        AppTestSupport.click(clickForDialog(mine.yaoqingLayout).getButton(DialogInterface.BUTTON_POSITIVE));
        AppTestSupport.waitFor(() -> mine.numText.getText().toString().equals("2 人"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // signed in without a tbId: the row signs in again instead of opening
        AppTestSupport.signIn("bob", "");
        AppTestSupport.click(mine.jifenLayout);
        // A second login request, after the one made when the dialog was confirmed, shows the row
        // signed in again.
        AppTestSupport.waitFor(() -> StubServer.requests("/api/newlogin").size() == 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
