/*
 * Tests one home category tab, an InnerFragment for pid 2, against the stub server: paging, end of
 * list, refresh, failures, sort choices, per-category layout and offline. tab opens a new main
 * screen and selects a page, and answered waits until n item requests exist and the last answer is
 * fully handled. sent decodes a request body and compares the whole ShopInfoParams message. The
 * helpers are called in that order: tab, then answered, then sent.
 */
package com.xk.span.zutuan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.adapter.BaseChildAdapter;
import com.xk.span.zutuan.helper.LocalStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import model.Pid;
import model.ShopInfor.ShopInfoParams;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InnerFragmentTest {
    private static final String ITEM = "api.shop.example/api/item";
    private ViewPager pager;
    private InnerFragment fragment;

    /** Opens the main screen and selects home tab i, an InnerFragment of pid 2 and category i. */
    private InnerFragment tab(int i) {
        // Each call builds a new MainActivity, so a second call shows state read back from storage
        // rather than carried over in the old fragment.
        pager = ((HomePageFragment) AppTestSupport.showTab(AppTestSupport.openMain(Pid.PidData.getDefaultInstance()), 0)).viewPager;
        pager.setCurrentItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        return fragment = (InnerFragment) ((BaseChildAdapter) pager.getAdapter()).getItem(i);
    }

    /** Waits until n item requests were sent and the answer to the last one is handled. */
    private void answered(int n) {
        // The request count alone only shows the request was sent. The added conditions (rows
        // present, dialog hidden, no load-more or refresh running) show the answer was applied.
        AppTestSupport.waitFor(() -> StubServer.requests(ITEM).size() == n && count() > 0 && !fragment.loadingDialog.isShowing()
                && !fragment.refreshLayout.isLoadingMore()
                && fragment.refreshLayout.getCurrentRefreshStatus() != BGARefreshLayout.RefreshStatus.REFRESHING);
    }

    /** Asserts that request index asked for page, category and sort (pid 2). */
    private void sent(int index, int page, int category, int sort) throws Exception {
        // Comparing complete built messages means any other field set in the request would fail
        // the assertion, not just a wrong page, category or sort.
        assertEquals(ShopInfoParams.newBuilder().setPage(page).setPid(2).setCategory(category).setSort(sort).build(),
                ShopInfoParams.parseFrom(StubServer.requests(ITEM).get(index).body));
    }

    private int count() {
        return fragment.recyclerView.getAdapter().getItemCount();
    }

    private View row(int position) {
        return AppTestSupport.row(fragment.recyclerView, position);
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.text_title)).getText().toString();
    }

    private static int spans(RecyclerView list) {
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    public void tabLoadsItsCategoryAndShortPageEndsList() throws Exception {
        AppTestSupport.startServer();
        tab(3);
        answered(1);
        sent(0, 1, 3, 0);
        assertEquals(5, count());
        assertEquals("坚果大礼包每日坚果", title(0));
        // Category 3 answers with a short page: five positions, the last holding the no_more view.
        // A later load-more ends at once without loading.
        assertEquals(View.VISIBLE, row(4).findViewById(R.id.no_more).getVisibility());
        fragment.refreshLayout.beginLoadingMore();
        assertFalse(fragment.refreshLayout.isLoadingMore());
    }

    @Test
    public void pagesUntilEmptyPageThenRefreshRestarts() throws Exception {
        AppTestSupport.startServer(36, "{\"cat\": 1, \"pids\": [2]}");
        tab(1);
        answered(1);
        assertEquals(21, count());
        // A full first page leaves no_more hidden on the last of the 21 positions, so paging
        // continues.
        assertEquals(View.GONE, row(20).findViewById(R.id.no_more).getVisibility());
        fragment.refreshLayout.beginLoadingMore();
        answered(2);
        sent(1, 2, 1, 0);

        fragment.refreshLayout.beginLoadingMore();
        answered(3);
        sent(2, 3, 1, 0);
        assertEquals(41, count());
        // The third page is empty, so page falls back to 2, the list stays at 41 positions and
        // further load-more does nothing.
        assertEquals(2, fragment.page);
        fragment.refreshLayout.beginLoadingMore();
        assertFalse(fragment.refreshLayout.isLoadingMore());

        // Bringing position 30 into view shows the back-to-top button; clicking it returns to
        // position 0 and hides the button.
        row(30);
        assertEquals(View.VISIBLE, fragment.backTopButton.getVisibility());
        AppTestSupport.click(fragment.backTopButton);
        assertEquals(View.GONE, fragment.backTopButton.getVisibility());
        assertEquals(0, ((GridLayoutManager) fragment.recyclerView.getLayoutManager()).findFirstVisibleItemPosition());

        // Refresh restarts from page 1, and the list is replaced by that page: 21 positions again.
        fragment.refreshLayout.beginRefreshing();
        answered(4);
        sent(3, 1, 1, 0);
        assertEquals(21, count());
    }

    /** A failed load-more leaves the page where it was (the list may ask again by itself). */
    @Test
    public void failedLaterPageKeepsPage() throws Exception {
        AppTestSupport.startServer(36, "{\"cat\": 1, \"pids\": [2]}");
        tab(1);
        answered(1);
        // The two failures give different toasts: no server at all gives the timeout-or-failure
        // message, and a server answering with failures gives the network-unstable one. In both,
        // page stays 1 and the 21 positions stay.
        AppTestSupport.stopServer();
        fragment.refreshLayout.beginLoadingMore();
        AppTestSupport.waitFor(() -> "请求超时或失败".equals(ShadowToast.getTextOfLatestToast())
                && fragment.page == 1 && !fragment.refreshLayout.isLoadingMore());
        AppTestSupport.startServer();
        StubServer.failNext(100, ITEM);
        fragment.refreshLayout.beginLoadingMore();
        AppTestSupport.waitFor(() -> "网络不稳定，请稍后重试".equals(ShadowToast.getTextOfLatestToast())
                && fragment.page == 1 && !fragment.refreshLayout.isLoadingMore());
        assertEquals(21, count());
    }

    @Test
    public void sortChoicesReloadWithTheirCodes() throws Exception {
        AppTestSupport.startServer();
        tab(3);
        answered(1);
        // The sales button reloads page 1 with sort 1, and the answer's order puts a different
        // item first.
        AppTestSupport.click(fragment.salesButton);
        answered(2);
        sent(1, 1, 3, 1);
        assertEquals("云南鲜花饼新鲜现烤", title(0));

        // Each choice's first item differs from the previous one's: ascending and descending reload
        // with no indicator to wait for, so the wait is for the list refilled in the new order.
        TextView[] choices = {fragment.timeText, fragment.descendingText, fragment.ascendingText, fragment.comprehensiveText};
        // Sort codes sent for time, descending, ascending and comprehensive, in the order of
        // choices.
        int[] sorts = {4, 3, 2, 0};
        String[] firsts = {"新款网红零食大礼包", "坚果大礼包每日坚果", "新款网红零食大礼包", "坚果大礼包每日坚果"};
        for (int i = 0; i < choices.length; i++) {
            AppTestSupport.click(fragment.comprehensiveButton);
            // The choices live in a popup attached only while open; clicking one closes it and
            // copies its label onto the comprehensive button.
            assertTrue(choices[i].isAttachedToWindow());
            AppTestSupport.click(choices[i]);
            assertFalse(choices[i].isAttachedToWindow());
            assertEquals(choices[i].getText(), fragment.comprehensiveButton.getText());
            String first = firsts[i];
            AppTestSupport.waitFor(() -> count() == 5 && title(0).equals(first));
            answered(3 + i);
            sent(2 + i, 1, 3, sorts[i]);
        }
    }

    @Test
    public void layoutChoiceIsKeptPerCategory() {
        AppTestSupport.startServer();
        // The layout choice for category 2 is stored under "2isDefault2" in the "manager" store.
        LocalStore store = new LocalStore(RuntimeEnvironment.getApplication(), "manager");
        tab(2);
        answered(1);
        assertEquals(2, spans(fragment.recyclerView));
        AppTestSupport.click(fragment.gridButton);
        assertEquals(1, spans(fragment.recyclerView));
        assertEquals(View.VISIBLE, fragment.linearButton.getVisibility());
        assertTrue(store.getBoolean("2isDefault2"));

        tab(2);
        assertEquals(1, spans(fragment.recyclerView));
        assertEquals(View.GONE, fragment.gridButton.getVisibility());
        // Page 3 still has two columns, so the single-column choice applies only to the category
        // where it was made.
        assertEquals(2, spans(((InnerFragment) ((BaseChildAdapter) pager.getAdapter()).getItem(3)).recyclerView));
        AppTestSupport.click(fragment.linearButton);
        assertEquals(2, spans(fragment.recyclerView));
        assertFalse(store.getBoolean("2isDefault2"));
    }

    @Test
    public void offlineSendsNothing() {
        AppTestSupport.startServer();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the tab toasts and sends no item
        // request.
        shadowOf(manager).setActiveNetworkInfo(null);
        tab(3);
        assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.loadingDialog.isShowing());
        assertEquals(0, StubServer.requests(ITEM).size());
    }
}
