/*
 * Renders product lists through three RecyclerView adapters inside a Robolectric activity and
 * checks what their holders show. ShopItemAdapter takes pages through addItems, drops an item id
 * it already holds, and ends with a footer row. ItemAdapter changes row orientation by layout
 * mode. ShopCountdownAdapter computes time left from a server time it is given. Prices arrive in
 * cents and are shown in yuan after the coupon is subtracted.
 */
package com.xk.span.zutuan.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import model.Pid;

@RunWith(RobolectricTestRunner.class)
public class ProductAdaptersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Shared parent for every holder made by bind. Once it has a layout manager and an adapter, it
     * is also the list that layOut measures.
     */
    private final RecyclerView parent = new RecyclerView(activity);

    /**
     * Creates a holder of the position's own view type and binds it, so casting to ItemViewHolder
     * or FooterViewHolder follows getItemViewType.
     */
    private RecyclerView.ViewHolder bind(RecyclerView.Adapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /**
     * Odd ids set the setIsTmall flag and even ids clear it. Price and coupon are in cents.
     */
    private static Pid.ItemModel item(long id, int price, int coupon) {
        return Pid.ItemModel.newBuilder().setItemId(id).setShowTitle("t" + id).setShowPrice(price)
                .setQuanAmount(coupon).setEHYPrice(price).setSealCount(3).setIsTmall((int) id % 2)
                .setIsPinPai(1).setQuanEndTime("2024-01-02 11:01:01").build();
    }

    @Test
    public void shopItemsShowOnceWithPricesBadgesAndFooter() {
        ShopItemAdapter adapter = new ShopItemAdapter();
        adapter.setContext(activity);
        adapter.addItems(Arrays.asList(item(1, 1050, 300), item(2, 1000, 200), item(3, 1000, 150)));
        // Item 1 arrives again, yet the count stays at three items plus the footer, so repeated
        // ids are dropped.
        adapter.addItems(Arrays.asList(item(1, 1050, 300)));
        assertEquals(4, adapter.getItemCount());
        // The footer, at the last position, has view type 1.
        assertEquals(1, adapter.getItemViewType(3));

        ItemViewHolder first = (ItemViewHolder) bind(adapter, 0);
        // (1050 - 300) / 100 = 7.5, and the coupon of 300 shows as 减3.
        assertEquals("7.5", first.price.getText().toString());
        assertEquals("减3", first.couponValue.getText().toString());
        assertEquals("3人已买", first.soldCount.getText().toString());
        assertEquals("天猫", first.shopType.getText().toString());
        assertEquals(1, first.tagContainer.getChildCount());
        // (1000 - 200) / 100 shows as 8 with no trailing ".0"; the next line gives (1000 - 150) /
        // 100 = 8.5.
        assertEquals("8", ((ItemViewHolder) bind(adapter, 1)).price.getText().toString());
        assertEquals("8.5", ((ItemViewHolder) bind(adapter, 2)).price.getText().toString());

        adapter.setFooterState(1);
        assertEquals(View.VISIBLE, ((FooterViewHolder) bind(adapter, 3)).noMore.getVisibility());
        parent.setLayoutManager(new GridLayoutManager(activity, 2));
        parent.setAdapter(adapter);
        // The footer spans both grid columns.
        assertEquals(2, ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup().getSpanSize(3));

        // cleared on refresh, then laid out before the next page arrives: only the footer
        layOut();
        adapter.clearItems();
        layOut();
        assertEquals(1, parent.getChildCount());
    }

    private void layOut() {
        // Exact 1080 by 5000 specs make the list lay out its rows without a window, with room for
        // all of them.
        parent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1080, 5000);
    }

    @Test
    public void categoryRowsFollowLayoutMode() {
        ItemAdapter adapter = new ItemAdapter();
        adapter.setContext(activity);
        adapter.addItems(Arrays.asList(item(1, 1000, 150)));
        parent.setLayoutManager(new GridLayoutManager(activity, 2));
        parent.setAdapter(adapter);
        layOut();
        // In the default mode the first row's root LinearLayout is vertical; after
        // setLayoutMode(1), the relayout rebinds it as horizontal.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) parent.getChildAt(0)).getOrientation());
        adapter.setLayoutMode(1);
        layOut();
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) parent.getChildAt(0)).getOrientation());
    }

    @Test
    public void countdownShowsTimeLeftAndStopsWhenEnded() {
        ShopCountdownAdapter adapter = new ShopCountdownAdapter();
        adapter.setContext(activity);
        adapter.setMode(1);
        // Mode 1 together with the adapter's own activeCode turns the countdown on.
        adapter.setActiveFlag(adapter.activeCode);
        // This is one day, one hour, one minute and one second before the coupon end time that
        // item() sets, hence 1:1:1.
        adapter.setServerTime("2024-01-01 10:00:00");
        adapter.setDataList(Arrays.asList(item(1, 1000, 100), item(2, 900, 100).toBuilder().setQuanStarFee(9900).build(),
                item(3, 1000, 150)));

        assertEquals("还剩 1:1:1 结束", ((ItemViewHolder) bind(adapter, 0)).endTime.getText().toString());
        // A quanStarFee of 9900 and a coupon of 100, both in cents, read as 满99减1.
        assertEquals("满99减1", ((ItemViewHolder) bind(adapter, 1)).fullReduction.getText().toString());
        assertEquals("8.5", ((ItemViewHolder) bind(adapter, 2)).price.getText().toString());
        // Moves the clock one second, so 1:1:1 becomes 1:1:0.
        adapter.advanceServerTime();
        assertEquals("还剩 1:1:0 结束", ((ItemViewHolder) bind(adapter, 0)).endTime.getText().toString());

        // This server time is past every end time, so hasFutureEndTime is false and the bound
        // holder hides its countdown.
        adapter.setServerTime("2024-01-03 00:00:00");
        assertFalse(adapter.hasFutureEndTime());
        assertEquals(View.GONE, ((ItemViewHolder) bind(adapter, 0)).endTime.getVisibility());
        adapter.setServerTime("2024-01-01 00:00:00");
        assertTrue(adapter.hasFutureEndTime());
    }
}
