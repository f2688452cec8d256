/*
 * Robolectric tests for UserFragment's sign-in, sign-out and invite-points exchange against the
 * stub server. A test picks the signed-in nick through the AlibcLogin.USER_PROPERTY system
 * property, and tearDown clears it afterwards. setUp logs out and clears sticky EventBus events,
 * so each test starts signed out with no events left over from earlier tests. Results are read
 * back from the fragment's views, the preferences and the requests the server recorded.
 */
package com.xk.span.zutuan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.helper.LoginEvents;
import com.xk.span.zutuan.helper.PrefUtil;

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

import model.TbNewLogin;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {
    /**
     * logout requires a callback; its result does not matter here.
     */
    static final AlibcLoginCallback IGNORE = new AlibcLoginCallback() {
        public void onSuccess(int loginResult) { }
        public void onFailure(int code, String msg) { }
    };
    final Context context = RuntimeEnvironment.getApplication();
    UserFragment mine;

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        EventBus.getDefault().removeAllStickyEvents();
        AlibcLogin.getInstance().logout(IGNORE);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(mine);
        System.clearProperty(AlibcLogin.USER_PROPERTY);
    }

    void open() {
        mine = (UserFragment) AppTestSupport.showTab(AppTestSupport.start(), 2);
    }

    String tbId() {
        // Reads the "login" preference file; a tbId that was never saved gives "".
        return PrefUtil.get(context, PrefKeys.LoginKeys.STRING_TB_ID.key, "", "login");
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void signInUploadsLoginAndShowsUserWithInvites() throws Exception {
        System.setProperty(AlibcLogin.USER_PROPERTY, "alice");
        open();
        assertEquals(View.VISIBLE, mine.unLoginLayout.getVisibility());
        assertEquals("1.0", text(mine.versionText));
        AppTestSupport.click(mine.loginImage);
        // The toast appears right away on the click, before the server's answer is handled.
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // The score appears only after the login reply and the invite request have both been
        // handled, so the checks below wait on it.
        AppTestSupport.waitFor(() -> text(mine.jifenText).equals("360 积分"));
        TbNewLogin.TbNewLoginParams sent = TbNewLogin.TbNewLoginParams.parseFrom(StubServer.requests("/api/newlogin").get(0).body);
        assertEquals("openid-alice", sent.getOpenId());
        // The server records the scheme of each request, so this shows the login call went over
        // HTTPS.
        assertEquals("https", StubServer.requests("/api/newlogin").get(0).scheme);
        // The tbId is taken from the login reply and saved.
        assertEquals("tb10001", tbId());
        assertTrue(PrefUtil.get(context, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false, "login"));
        assertEquals("12 人", text(mine.numText));
        assertEquals("alice", text(mine.nickText));
        assertEquals(View.GONE, mine.unLoginLayout.getVisibility());
        assertEquals(View.VISIBLE, mine.signImage.getVisibility());
        assertEquals(View.VISIBLE, mine.inviteLayout.getVisibility());

        // the icon comes from the avatar address through Glide
        AppTestSupport.waitFor(() -> mine.wxIconImage.getDrawable() != null
                && mine.wxIconImage.getDrawable().getCurrent() instanceof GlideBitmapDrawable);
    }

    @Test
    public void chineseNickSignsInWithAsciiOpenIdAndSeesInvites() throws Exception {
        System.setProperty(AlibcLogin.USER_PROPERTY, "小明");
        open();
        AppTestSupport.click(mine.loginImage);
        AppTestSupport.waitFor(() -> StubServer.requests("/api/appset/invite").size() == 1);
        String openId = TbNewLogin.TbNewLoginParams.parseFrom(StubServer.requests("/api/newlogin").get(0).body).getOpenId();
        // The openId must be ASCII even for a non-ASCII nick, because it is then sent as the
        // "openid" HTTP header of the invite request.
        assertTrue(openId, openId.matches("openid-\\p{ASCII}+"));
        assertEquals(openId, StubServer.requests("/api/appset/invite").get(0).headers.get("openid"));
        assertEquals("小明", text(mine.nickText));
        assertEquals(View.VISIBLE, mine.inviteLayout.getVisibility());
        // A user the data doesn't know starts with no invites and no points.
        AppTestSupport.waitFor(() -> text(mine.numText).equals("0 人") && text(mine.jifenText).equals("0 积分"));
    }

    @Test
    public void signInRequestWithoutTaobaoUserFails() {
        open();
        // The event is posted directly with no user set, so sign-in fails before any request is
        // sent and the nick keeps its signed-out text.
        EventBus.getDefault().post(new LoginEvents.LoginRequestEvent());
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.requests("/api/newlogin").isEmpty());
        assertEquals("未登录", text(mine.nickText));
    }

    @Test
    public void startWithoutTbIdFetchesItForStoredSignIn() throws Exception {
        // A stored sign-in without a tbId; on start the fragment fetches it, here tb10002, and
        // then loads the invites.
        AppTestSupport.signIn("bob", null);
        open();
        assertEquals("bob", text(mine.nickText));
        AppTestSupport.waitFor(() -> text(mine.numText).equals("2 人"));
        assertEquals("tb10002", tbId());
    }

    @Test
    public void exchangeBelowMinimumOnlyShowsHint() {
        AppTestSupport.signIn("bob", "tb10002");
        open();
        AppTestSupport.waitFor(() -> text(mine.jifenText).equals("40 积分"));
        AppTestSupport.click(mine.duihuanText);
        // 40 points is below the minimum of 100, so only a hint is shown and no exchange request
        // is sent.
        assertEquals("积分满100才可以兑换", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(StubServer.requests("exchangeinvite").isEmpty());
    }

    @Test
    public void exchangeShowsAndCopiesCode() {
        AppTestSupport.signIn("alice", "tb10001");
        open();
        AppTestSupport.waitFor(() -> text(mine.jifenText).equals("360 积分"));
        AppTestSupport.click(mine.duihuanText);
        // The confirmation is a plain Dialog with its own layout, so its views are found by id.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("满足邀请积分兑换条件，是否确认兑换", text((TextView) confirm.findViewById(R.id.text_content)));
        AppTestSupport.click(confirm.findViewById(R.id.text_commit));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        String copied = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
        // The code is taken back from the clipboard by dropping the prefix, so the test holds for
        // whatever code the server makes.
        String code = copied.replace("兑换码：", "");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("兑换码：" + code, shadowOf(shown).getTitle().toString());
        assertEquals("兑换成功，使用360积分。兑换码 " + code + "，请添加客服微信 zutuan_kefu 领取奖励", shadowOf(shown).getMessage().toString());
        // After a successful exchange the score text is set to "0", with no unit.
        assertEquals("0", text(mine.jifenText));
    }

    @Test
    public void signOutAsksFirst() {
        AppTestSupport.signIn("alice", "tb10001");
        open();
        AppTestSupport.click(mine.backLoginImage);
        // Cancelling leaves the user signed in.
        AppTestSupport.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("alice", text(mine.nickText));

        AppTestSupport.click(mine.backLoginImage);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出吗？", shadowOf(dialog).getTitle().toString());
        AppTestSupport.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The default passed here is true, so false shows the flag was actually written.
        assertFalse(PrefUtil.get(context, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, true, "login"));
        assertEquals("未登录", text(mine.nickText));
        assertEquals(View.VISIBLE, mine.unLoginLayout.getVisibility());
        assertEquals(View.GONE, mine.inviteLayout.getVisibility());
        // On sign-out the avatar goes back to the unlogin drawable.
        assertEquals(R.drawable.unlogin, shadowOf(mine.wxIconImage.getDrawable()).getCreatedFromResId());
    }
}
