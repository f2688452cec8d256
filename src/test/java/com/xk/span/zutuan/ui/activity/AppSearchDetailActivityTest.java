/*
 * Opens AppSearchDetailActivity with a search item fetched by key and checks the shown fields, the
 * description loaded into its webview and the buy button. The first tap on rl_expand fetches the
 * description, from the hws.m.taobao.com API or else by reading Tmall or Taobao item pages, and
 * later taps only toggle its visibility. Buying follows the stored isAutoJump switch, either
 * through the item plan or to a local coupon page. Without a network connection, buying and
 * expanding only show a toast.
 */
package com.xk.span.zutuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.model.GoodsSearchData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import model.Pid;
import stubserver.StubServer;

/** The in-app detail of a search item: its fields, description pictures and buy button. */
@RunWith(RobolectricTestRunner.class)
public class AppSearchDetailActivityTest {
    Pid.Config config;
    AppSearchDetailActivity activity;

    @Before
    public void start() {
        AppTestSupport.startServer();
        config = AppTestSupport.fetchPidData().getConfig();
    }

    /**
     * The item is looked up by search key from the stub data and passed serialized under "item".
     */
    private AppSearchDetailActivity open(String key) throws Exception {
        GoodsSearchData.ResultBean.ItemsBean item = AppTestSupport.searchItem(key);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppSearchDetailActivity.class).putExtra("item", item);
        return activity = Robolectric.buildActivity(AppSearchDetailActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the description and returns the HTML the page shows once it arrives. */
    private String description() {
        AppTestSupport.click(activity.findViewById(R.id.rl_expand));
        AppTestSupport.waitFor(() -> shadowOf(activity.webview).getLastLoadDataWithBaseURL() != null);
        return shadowOf(activity.webview).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsItemAndDescriptionImages() throws Exception {
        open("T恤");
        assertEquals("夏季新款纯棉短袖T恤男", text(R.id.tv_title));
        assertEquals("¥49.9", text(R.id.tv_old_price));
        assertEquals("46.9", text(R.id.tv_price));
        assertEquals("3.0元", text(R.id.red_quan));
        assertTrue(text(R.id.tv_reason).startsWith("推荐理由:夏季新款，领券更划算"));
        assertEquals("销量：3400 件", text(R.id.tv_sell));

        String html = description();
        assertTrue(StubServer.requests("hws.m.taobao.com").get(0).query.contains("item_num_id:560100101"));
        assertTrue(html, html.contains("src=\"https://img.alicdn.com/imgextra/i1/2271924865/560100101_desc1.jpg\""));
        assertTrue(html.contains("560100101_desc2.jpg"));
        assertEquals(View.VISIBLE, activity.webview.getVisibility());
        AppTestSupport.click(activity.findViewById(R.id.rl_expand));
        assertEquals(View.GONE, activity.webview.getVisibility());
        AppTestSupport.click(activity.findViewById(R.id.rl_expand));
        assertEquals(View.VISIBLE, activity.webview.getVisibility());
        assertEquals(1, StubServer.requests("hws.m.taobao.com").size());
    }

    @Test
    public void withoutApiImagesScrapesTmallAndTaobaoPages() throws Exception {
        open("护眼台灯");
        String tmall = description();
        assertEquals(1, StubServer.requests("detail.m.tmall.com/item.htm").size());
        assertTrue(tmall, tmall.startsWith("<p><img style='min-width:100%;height:auto;' src=\"https://img.alicdn.com/imgextra/i1/560100202.jpg\""));

        open("网红零食");
        String taobao = description();
        assertEquals("/item/560100302.htm", StubServer.requests("world.taobao.com/item/").get(0).path);
        assertTrue(taobao, taobao.contains("src=\"http://imagehost.example/p/560100302.jpg\""));
        assertEquals(1, StubServer.requests("world.taobao.com/desc/560100302.htm").size());
    }

    @Test
    public void buyFollowsAutoJumpAndNeedsNetwork() throws Exception {
        open("连衣裙");
        AppTestSupport.click(activity.findViewById(R.id.btn));
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("https://s.click.taobao.com/t?e=560100102-mm_120_340_560",
                shadowOf(activity).getNextStartedActivity().getStringExtra("twoTickUrl"));

        LauncherActivity.storeConfig(activity, config.toBuilder().setIsAutoJump(0).build());
        open("连衣裙");
        AppTestSupport.click(activity.findViewById(R.id.btn));
        assertEquals("1600a35a099950d8", shadowOf(activity).getNextStartedActivity().getStringExtra("ActivityId"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppTestSupport.click(activity.findViewById(R.id.btn));
        assertEquals("网络不给力,请检查网络", ShadowToast.getTextOfLatestToast());
        AppTestSupport.click(activity.findViewById(R.id.rl_expand));
        assertEquals("网络不给力，请检查网络", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(0, StubServer.requests("hws.m.taobao.com").size());
    }
}
