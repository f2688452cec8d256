/*
 * Robolectric tests for the points screens reached from the user tab: the points list page with
 * its order and exchange adapters, the exchange dialog on the user tab, and the daily sign page.
 * Before each test, setup starts the stub server, clears sticky EventBus events, signs in as alice
 * and shows tab 2 of MainActivity. After each test, tearDown unregisters that fragment from the
 * default bus. A screen opens by clicking a view on the user tab and then building the activity
 * from the Intent MainActivity queued. The click must therefore come before the build.
 */
package com.xk.span.zutuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.helper.PrefUtil;
import com.xk.span.zutuan.ui.fragment.UserFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JifenSignActivityTest {
    /**
     * The Robolectric application, used here to read the clipboard and to write the sign
     * preferences.
     */
    final Context context = RuntimeEnvironment.getApplication();
    MainActivity main;
    UserFragment mine;

    @Before
    public void signedInAsAlice() {
        AppTestSupport.startServer();
        // The default EventBus is static and outlives a test, so sticky events from earlier tests
        // are removed before this test's screens register.
        EventBus.getDefault().removeAllStickyEvents();
        AppTestSupport.signIn("alice", "tb10001");
        main = AppTestSupport.start();
        // Tab index 2 is the user tab, whose page title LauncherActivityTest checks as "我的".
        mine = (UserFragment) AppTestSupport.showTab(main, 2);
    }

    @After
    public void tearDown() {
        // Unregisters the fragment from the shared default bus so it gets no events in later
        // tests.
        EventBus.getDefault().unregister(mine);
    }

    /** The text of the view with id in row position of the adapter. */
    static String text(BaseAdapter adapter, int position, int id) {
        // A null convertView makes the adapter inflate and bind a fresh row, so the read reflects
        // only this position's data; the new FrameLayout serves as the parent the row is built
        // against.
        return ((TextView) adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the Intent from Robolectric's queue, so every call needs its
     * own preceding click; without one it would return null.
     */
    private <T extends android.app.Activity> T openFrom(View row, Class<T> type) {
        AppTestSupport.click(row);
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void pointsPageListsOrdersAndExchanges() {
        JifenActivity page = openFrom(mine.getView().findViewById(R.id.jifen), JifenActivity.class);
        // Both lists are filled from stub server answers that arrive later, so the wait lasts
        // until each adapter has at least one row.
        AppTestSupport.waitFor(() -> page.orderAdapter.getCount() > 0 && page.exchangeAdapter.getCount() > 0);
        // the order of 40 days ago is past orderDayNum (30); newest first
        assertEquals(3, page.orderAdapter.getCount());
        // Rows are newest first, and each status (created, settled, invalid) comes with its own
        // label text before the points.
        String[][] rows = {{"订单创建", "待返积分:", "+45", "订单号：T20002"}, {"订单结算", "我的积分:", "+30", "订单号：T20001"},
                {"订单失效", "失效积分:", "+12", "订单号：T20003"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(rows[i][0], text(page.orderAdapter, i, R.id.text_status));
            assertEquals(rows[i][1], text(page.orderAdapter, i, R.id.text_record_status));
            assertEquals(rows[i][2], text(page.orderAdapter, i, R.id.text_record));
            assertEquals(rows[i][3], text(page.orderAdapter, i, R.id.text_orderNum));
        }
        assertEquals("新款LED智能灯泡", text(page.orderAdapter, 0, R.id.text_title));

        assertEquals(1, page.exchangeAdapter.getCount());
        View row = page.exchangeAdapter.getView(0, null, new FrameLayout(page));
        assertEquals("邀请积分兑换（200积分）", ((TextView) row.findViewById(R.id.ex_jifen)).getText().toString());
        assertEquals("兑换成功", ((TextView) row.findViewById(R.id.ex_status)).getText().toString());
        assertEquals("DH7Q2K9A", ((TextView) row.findViewById(R.id.text_code)).getText().toString());
        // The copy button shows a toast and puts the code on the clipboard with the "兑换码：" prefix,
        // while the row itself shows only the bare code.
        AppTestSupport.click(row.findViewById(R.id.copy_ex_id));
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertEquals("兑换码：DH7Q2K9A", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void newExchangeIsListedAsApplying() {
        // Waits until the balance loaded from the stub server reads "360 积分", so the exchange
        // starts from a known balance.
        AppTestSupport.waitFor(() -> ((TextView) mine.getView().findViewById(R.id.text_jifen)).getText().toString().equals("360 积分"));
        AppTestSupport.click(mine.getView().findViewById(R.id.text_duihuan));
        // Committing the dialog sends the exchange; waiting for the recorded "exchangeinvite"
        // request ensures the new record exists before the list page asks for it.
        AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.text_commit));
        AppTestSupport.waitFor(() -> !StubServer.requests("exchangeinvite").isEmpty());
        JifenActivity page = openFrom(mine.getView().findViewById(R.id.jifen), JifenActivity.class);
        // The new record comes first, then the one that already existed.
        AppTestSupport.waitFor(() -> page.exchangeAdapter.getCount() == 2);
        View row = page.exchangeAdapter.getView(0, null, new FrameLayout(page));
        TextView status = (TextView) row.findViewById(R.id.ex_status);
        assertEquals("申请中", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        // Handing the same view back as convertView makes the adapter rebind it for position 1,
        // and status still points into that view. The assertions then show that both the text and
        // the colour are reset, not left red from the applying record.
        page.exchangeAdapter.getView(1, row, new FrameLayout(page));   // the row reused for the older record
        assertEquals("兑换成功", status.getText().toString());
        assertEquals(0xff333333, status.getCurrentTextColor());
        assertTrue(text(page.exchangeAdapter, 0, R.id.text_code).startsWith("DH"));
    }

    @Test
    public void signCountsOncePerDay() {
        // The sign page's views are found by position in its content root: child 0 is the rule
        // text, child 1 the day count and child 2 the button.
        SignDataActivity page = openFrom(mine.getView().findViewById(R.id.image_sign), SignDataActivity.class);
        ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        TextView days = (TextView) layout.getChildAt(1);
        Button sign = (Button) layout.getChildAt(2);
        assertEquals("每日签到得5积分，连续7天额外得20积分", ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals("已签到 0 天", days.getText().toString());
        // Two clicks on the same day count once: the count goes from 0 to 1 and the button is
        // disabled with the already-signed text.
        AppTestSupport.click(sign);
        AppTestSupport.click(sign);
        assertEquals("已签到 1 天", days.getText().toString());
        assertEquals("今日已签到", sign.getText().toString());
        assertFalse(sign.isEnabled());

        // signed on an earlier day: today counts again
        PrefUtil.put(context, "signDateopenid-alice", "2000-01-01", PrefKeys.SignKeys.INT_SIGN_DAY.fileName);
        // A freshly built activity reads the stored state, so the button is enabled again and one
        // click raises the count from 1 to 2.
        page = Robolectric.buildActivity(SignDataActivity.class).setup().get();
        layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(2).isEnabled());
        AppTestSupport.click(layout.getChildAt(2));
        assertEquals("已签到 2 天", ((TextView) layout.getChildAt(1)).getText().toString());
    }
}
