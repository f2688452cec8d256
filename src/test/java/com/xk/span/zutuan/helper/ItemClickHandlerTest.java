/*
 * Builds ItemClickHandler for the three item sources and reads back its coupon text, the
 * ShareDialog it opens, and encodedParams, a URL-encoded Base64 query string. The config stored
 * before each test supplies the kouling, pid, share addresses and share words that appear in the
 * decoded fields.
 */
package com.xk.span.zutuan.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Base64;
import android.widget.GridView;

import com.google.gson.Gson;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.common.ShareDialog;
import com.xk.span.zutuan.model.GoodsSearchData;
import com.xk.span.zutuan.model.TbGoodsSearchData;
import com.xk.span.zutuan.ui.activity.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;

import model.Pid;

@RunWith(RobolectricTestRunner.class)
public class ItemClickHandlerTest {
    Application context;

    @Before
    public void config() {
        context = RuntimeEnvironment.getApplication();
        LauncherActivity.storeConfig(context, Pid.Config.newBuilder().setKouling("K1").setAndroidPid("mm_1")
                .setShareUrl("http://app.shop.example/share").setSharePicUrl("http://app.shop.example/pic").setShareYu("hi").build());
    }

    private static String decode(ItemClickHandler handler) throws Exception {
        // Undoes the URL encoding first, then the Base64.
        return new String(Base64.decode(URLDecoder.decode(handler.encodedParams, "UTF-8"), Base64.NO_WRAP));
    }

    @Test
    public void goodsCarryPricesAndCouponText() throws Exception {
        Pid.ItemModel item = Pid.ItemModel.newBuilder().setItemId(7).setShowTitle("T").setPic("p.jpg")
                .setShowPrice(1999).setQuanAmount(500).setEHYPrice(1500).build();
        ItemClickHandler handler = new ItemClickHandler(context, item, "http://t.cn/x", "tag_goods");
        // e stays empty when there is no threshold, and the short link in h is itself URL-encoded.
        assertTrue(decode(handler).startsWith("a=T&b=p.jpg&c=19.99&d=14.99&e=&f=K1&g=mm_1&h=http%3A%2F%2Ft.cn%2Fx&i=hi&j=7"));
        assertEquals("【券后价:14.99元】", handler.couponText);
        // Building the handler already opened the share dialog.
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        GridView grid = (GridView) dialog.findViewById(R.id.share_gridView);
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);   // copy link: the item's own link
        // The copied link is the share picture address, with the item id, the pid and the app
        // channel encoded in A.
        assertEquals("http://app.shop.example/pic?A=" + Base64.encodeToString(("a=7&b=&c=mm_1&d=" + new AppConfig(context).channel).getBytes(), Base64.NO_WRAP),
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        Pid.ItemModel threshold = item.toBuilder().setQuanStarFee(3000).build();
        ItemClickHandler full = new ItemClickHandler(context, threshold, "http://t.cn/x", "tag_goods");
        // A threshold of 3000 with a coupon of 500 reads 满30减5. The encoded e keeps one decimal on
        // the threshold: 30.0.
        assertEquals("【满30减5】", full.couponText);
        assertTrue(decode(full).contains("&e=30.0元减5&"));
    }

    @Test
    public void searchAndWholeNetworkItemsAreEncoded() throws Exception {
        GoodsSearchData.ResultBean.ItemsBean found = new Gson().fromJson(
                "{\"nid\":8,\"title\":\"S\",\"pic\":\"s.jpg\",\"price\":9.9,\"activityId\":\"a1\"}",
                GoodsSearchData.ResultBean.ItemsBean.class);
        assertTrue(decode(new ItemClickHandler(context, found, "http://t.cn/y", "tag_appSearch")).startsWith("a=S"));

        TbGoodsSearchData.ResultsBean network = new Gson().fromJson(
                "{\"num_iid\":9,\"title\":\"W\",\"pict_url\":\"w.jpg\",\"zk_final_price\":\"39.90\","
                        + "\"coupon_info\":\"满30元减5元\",\"coupon_click_url\":\"c\"}", TbGoodsSearchData.ResultsBean.class);
        String params = decode(new ItemClickHandler(context, network, "http://t.cn/z", "tag_apiSearch"));
        // For a whole-network item with coupon_info, the fields start with the title and end with
        // the list price text.
        assertTrue(params, params.startsWith("a=W") && params.endsWith("39.90"));

        TbGoodsSearchData.ResultsBean noCoupon = new Gson().fromJson("{\"num_iid\":9,\"title\":\"W\",\"zk_final_price\":\"39.90\"}",
                TbGoodsSearchData.ResultsBean.class);
        params = decode(new ItemClickHandler(context, noCoupon, "http://t.cn/z", "tag_apiSearch"));
        // Without coupon_info, the list price fills both c and d.
        assertTrue(params, params.contains("&c=39.90&d=39.90&"));
    }
}
