/*
 * Robolectric tests for the item-list screens that banners open, run against the stub server. Each
 * test taps a banner through JumpRouter and launches the activity it starts. It then takes the
 * PdLiveFragment hosted as that activity's content, waits for the item-list request to be
 * answered, and checks the decoded request body and the adapter rows. The fragment field is set by
 * open and read by answered, count, row and spans, so open must run before any of them.
 */
package com.xk.span.zutuan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.helper.JumpRouter;
import com.xk.span.zutuan.helper.LocalStore;
import com.xk.span.zutuan.helper.PrefUtil;
import com.xk.span.zutuan.ui.activity.PdLiveActivity;
import com.xk.span.zutuan.ui.activity.ThemeActivity;
import com.xk.span.zutuan.ui.activity.ThemeOrderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import model.Banner;
import model.ShopInfor.ShopInfoParams;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PdLiveFragmentTest {
    /**
     * Key for looking up this screen's requests on StubServer; request indexes in sent and the
     * count in answered include only the requests this key finds.
     */
    private static final String MID = "api.shop.example/api/itemmid";
    private PdLiveFragment fragment;

    @Before
    public void signIn() {
        // Runs before every test so each screen starts as a signed-in user; the flag is written to
        // the preference file that the key names.
        PrefUtil.put(RuntimeEnvironment.getApplication(),
                PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, true, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
    }

    /** Taps a banner of bannerType for outId and opens the screen it starts, of the expected class. */
    private PdLiveFragment open(int bannerType, int outId, Class<? extends FragmentActivity> expected) {
        // A bare activity that serves only as the context JumpRouter starts from; its shadow
        // records the Intent instead of navigating.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new JumpRouter(home).jumpBanner(home, 0, Banner.BannerItem.newBuilder().setJumpType(bannerType).setOutId(outId).build());
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The jump type decides the screen: in these tests 5 gives ThemeActivity, 6
        // ThemeOrderActivity and 7 PdLiveActivity.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built with the recorded Intent, so the screen gets whatever extras JumpRouter put on it,
        // including the outId.
        FragmentActivity screen = Robolectric.buildActivity(expected, intent).setup().get();
        // Also stored in the field, so after a second open the helpers read the newest screen; the
        // cast fails if something else fills the content view.
        return fragment = (PdLiveFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Waits until n requests were sent and the answer to the last one is handled. */
    private void answered(int n) {
        // All parts must hold at once: the nth request has arrived, the list has rows, and no
        // dialog, load-more or pull refresh is still running. A reply that leaves the list empty
        // can never satisfy this.
        AppTestSupport.waitFor(() -> StubServer.requests(MID).size() == n && count() > 0 && !fragment.loadingDialog.isShowing()
                && !fragment.refreshLayout.isLoadingMore()
                && fragment.refreshLayout.getCurrentRefreshStatus() != BGARefreshLayout.RefreshStatus.REFRESHING);
    }

    /** Asserts that request index asked for page of outId in sort (pid 5). */
    private void sent(int index, int page, int outId, int sort) throws Exception {
        // Protobuf messages compare by value, so any extra or different field in the sent body
        // fails; pid is always 5 here.
        assertEquals(ShopInfoParams.newBuilder().setPage(page).setPid(5).setOutId(outId).setSort(sort).build(),
                ShopInfoParams.parseFrom(StubServer.requests(MID).get(index).body));
    }

    private int count() {
        return fragment.recyclerView.getAdapter().getItemCount();
    }

    private View row(int position) {
        return AppTestSupport.row(fragment.recyclerView, position);
    }

    private int spans() {
        return ((GridLayoutManager) fragment.recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void themeBannerListsItsItems() throws Exception {
        AppTestSupport.startServer();
        open(5, 101, ThemeActivity.class);
        answered(1);
        sent(0, 1, 101, 0);
        assertEquals(8, count());
        assertEquals("夏季新款纯棉短袖T恤男", ((TextView) row(0).findViewById(R.id.text_title)).getText().toString());
        // The first page holds only 8 items, so the last row shows the end-of-list view.
        assertEquals(View.VISIBLE, row(7).findViewById(R.id.no_more).getVisibility());
        fragment.refreshLayout.beginLoadingMore();
        // Once the list has ended, asking for more is refused straight away.
        assertFalse(fragment.refreshLayout.isLoadingMore());
    }

    @Test
    public void pagesUntilEmptyPageThenRefreshRestarts() throws Exception {
        // These server arguments give outId 104 enough items for two full pages; each full page
        // adds 20 rows to the adapter.
        AppTestSupport.startServer(40, "{\"outIds\": [104]}");
        open(6, 104, ThemeOrderActivity.class);
        answered(1);
        assertEquals(21, count());
        fragment.refreshLayout.beginLoadingMore();
        answered(2);
        sent(1, 2, 104, 0);
        assertEquals(41, count());
        fragment.refreshLayout.beginLoadingMore();
        answered(3);
        sent(2, 3, 104, 0);
        // The third reply brought nothing new, so page still counts two loaded pages and further
        // loading is refused.
        assertEquals(2, fragment.page);
        fragment.refreshLayout.beginLoadingMore();
        assertFalse(fragment.refreshLayout.isLoadingMore());

        // A pull refresh asks for page 1 again (request index 3) and replaces the list rather than
        // appending, so the count drops back to 21.
        fragment.refreshLayout.beginRefreshing();
        answered(4);
        sent(3, 1, 104, 0);
        assertEquals(21, count());
    }

    @Test
    public void sortsReloadAndLayoutIsKept() throws Exception {
        AppTestSupport.startServer();
        open(5, 101, ThemeActivity.class);
        answered(1);
        AppTestSupport.click(fragment.salesRadio);
        answered(2);
        sent(1, 1, 101, 1);
        // Each choice sits in a popup that the comprehensive radio opens, so it is clicked again
        // on every pass; the sort values 5, 2, 3 and 0 line up with these choices by index.
        TextView[] choices = {fragment.textTime, fragment.textAscending, fragment.textDescending, fragment.textComprehensive};
        int[] sorts = {5, 2, 3, 0};
        for (int i = 0; i < choices.length; i++) {
            AppTestSupport.click(fragment.comprehensiveRadio);
            assertTrue(choices[i].isAttachedToWindow());
            AppTestSupport.click(choices[i]);
            assertEquals(choices[i].getText(), fragment.comprehensiveRadio.getText());
            // Request 3 + i overall is the reply to choice i; every sort change restarts at page
            // 1.
            answered(3 + i);
            sent(2 + i, 1, 101, sorts[i]);
            assertEquals(8, count());
        }

        assertEquals(2, spans());
        // Switching to one span stores true under the key "0isDefault0" in the "pdLive" store.
        AppTestSupport.click(fragment.gridButton);
        assertEquals(1, spans());
        assertTrue(new LocalStore(RuntimeEnvironment.getApplication(), "pdLive").getBoolean("0isDefault0"));
        // A screen for a different outId also starts with one span, so the stored choice is not
        // tied to the screen that set it.
        open(5, 102, ThemeActivity.class);
        assertEquals(1, spans());
        AppTestSupport.click(fragment.linearButton);
        assertEquals(2, spans());
        assertFalse(new LocalStore(RuntimeEnvironment.getApplication(), "pdLive").getBoolean("0isDefault0"));
    }

    @Test
    public void unreachableServerAsksToRetryLater() {
        AppTestSupport.stopServer();
        try {
            open(7, 101, PdLiveActivity.class);
            // answered cannot be used here, since with no reply the list never gets rows.
            AppTestSupport.waitFor(() -> !fragment.loadingDialog.isShowing());
            assertEquals("请稍后重试", ShadowToast.getTextOfLatestToast());
            assertEquals(0, count());
        } finally {
            // Restarts the server even when an assertion fails, so the server is running again for
            // other tests.
            AppTestSupport.startServer();
        }
    }
}
