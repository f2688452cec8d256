/*
 * Tests the home tab, whose pager has nine pages built from the pid data. Page 0 is an
 * UpdateFragment listing the pid data's items, and pages 1 to 8 are InnerFragments with arguments
 * cat equal to the position and pd 2. A category page also keeps its loaded rows when the pager
 * moves away and back.
 */
package com.xk.span.zutuan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.adapter.BaseChildAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import model.Pid;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomePageFragmentTest {

    /**
     * Prices are whole numbers: the assertions expect 19 as the old price and 14 as the price,
     * matching 1999 and 1999 minus 500 with the last two digits dropped.
     */
    private static Pid.ItemModel item(long id, String start, String end) {
        return Pid.ItemModel.newBuilder().setItemId(id).setShowTitle("item" + id).setShowPrice(1999)
                .setQuanAmount(500).setSealStartTime(start).setSealEndTime(end).build();
    }

    /**
     * Item 1 starts selling at a far future time, so it shows the start panel with date 1.2 and
     * time 10:05. Item 2's end time has long passed, so it shows the sold-out panel instead.
     */
    private final Pid.PidData pidData = Pid.PidData.newBuilder().setBaoInfo(Pid.BaoInfo.newBuilder()
            .addData(item(1, "2099-01-02 10:05:00", ""))
            .addData(item(2, "", "2000-01-01 00:00:00"))).build();

    @Test
    public void homeHasNineTabsHotItemsFirst() {
        HomePageFragment home = (HomePageFragment) AppTestSupport.showTab(AppTestSupport.openMain(pidData), 0);
        BaseChildAdapter tabs = (BaseChildAdapter) home.viewPager.getAdapter();
        assertEquals(9, tabs.getCount());
        assertTrue(tabs.getItem(0) instanceof UpdateFragment);
        for (int i = 1; i < 9; i++) {
            // Each category page's arguments carry its own position as "cat" and 2 as "pd".
            assertEquals(i, tabs.getItem(i).getArguments().getInt("cat"));
            assertEquals(2, tabs.getItem(i).getArguments().getInt("pd"));
        }
        assertEquals("美食", tabs.getPageTitle(3));
    }

    @Test
    public void hotItemsShowPricesStartAndSoldOut() {
        HomePageFragment home = (HomePageFragment) AppTestSupport.showTab(AppTestSupport.openMain(pidData), 0);
        // Page 0's fragment view is the RecyclerView itself, already holding one child per item.
        RecyclerView list = (RecyclerView) ((BaseChildAdapter) home.viewPager.getAdapter()).getItem(0).getView();
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("item1", ((TextView) first.findViewById(R.id.text_title)).getText().toString());
        assertEquals(" ¥ 19", ((TextView) first.findViewById(R.id.text_oldPrice)).getText().toString());
        assertEquals("14", ((TextView) first.findViewById(R.id.text_price)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.linear_kaiqiang).getVisibility());
        assertEquals("1.2", ((TextView) first.findViewById(R.id.text_date)).getText().toString());
        assertEquals("10:05", ((TextView) first.findViewById(R.id.text_time)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.linear_shouqing).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.linear_kaiqiang).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.linear_shouqing).getVisibility());
    }

    @Test
    public void categoryTabShowsItsRowsWhenYouComeBack() {
        AppTestSupport.startServer(36, "{\"cat\": 1, \"pids\": [2]}");
        ViewPager pager = ((HomePageFragment) AppTestSupport.showTab(AppTestSupport.openMain(pidData), 0)).viewPager;
        InnerFragment clothes = (InnerFragment) ((BaseChildAdapter) pager.getAdapter()).getItem(1);
        // setCurrentItem without smooth scroll, then idling the main looper, lets the selected
        // page's fragment attach and start its load.
        select(pager, 1);
        // 21 positions are 20 goods plus the footer; after load-more there are 41.
        AppTestSupport.waitFor(() -> clothes.recyclerView.getAdapter().getItemCount() == 21 && !clothes.loadingDialog.isShowing());
        clothes.refreshLayout.beginLoadingMore();
        AppTestSupport.waitFor(() -> clothes.recyclerView.getAdapter().getItemCount() == 41 && !clothes.refreshLayout.isLoadingMore());
        String first = title(clothes, 0);
        select(pager, 3);
        InnerFragment food = (InnerFragment) ((BaseChildAdapter) pager.getAdapter()).getItem(3);
        // Moving to page 3 makes the food tab send the third item request; waiting for it to
        // finish keeps its dialog out of the way.
        AppTestSupport.waitFor(() -> StubServer.requests("api.shop.example/api/item").size() == 3 && !food.loadingDialog.isShowing());
        select(pager, 1);
        // Back on page 1 the clothes list is attached again with the same 41 positions. The
        // request count stays 3 and the first title is unchanged, so the rows were kept without a
        // reload.
        AppTestSupport.waitFor(() -> clothes.recyclerView.isAttachedToWindow() && clothes.recyclerView.getChildCount() > 0);
        assertEquals(41, clothes.recyclerView.getAdapter().getItemCount());
        assertEquals(3, StubServer.requests("api.shop.example/api/item").size());
        assertEquals(first, title(clothes, 0));
        assertEquals("item36", title(clothes, 39));
    }

    private static String title(InnerFragment tab, int position) {
        return ((TextView) AppTestSupport.row(tab.recyclerView, position).findViewById(R.id.text_title)).getText().toString();
    }

    /**
     * Moves without animation and runs pending main-thread work so the page change takes effect
     * before the next step.
     */
    private static void select(ViewPager pager, int index) {
        pager.setCurrentItem(index, false);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
