/*
 * Each test builds SearchResultActivity with tag "app" and reads its AppResultFragment from the
 * content container. lastSearch decodes the protobuf body of the newest search request, so tests
 * check the keyword, page and sort actually sent. row forces a measure and layout so RecyclerView
 * has bound views to read.
 */
package com.xk.span.zutuan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.helper.LocalStore;
import com.xk.span.zutuan.ui.activity.BaseWebViewActivity;
import com.xk.span.zutuan.ui.activity.SearchResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import model.ShopInfor;
import stubserver.StubServer;

/** The app's own search results (SearchResultActivity with AppResultFragment) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AppResultFragmentTest {
    SearchResultActivity activity;
    AppResultFragment fragment;

    @Before
    public void start() {
        AppTestSupport.startServer();
        AppTestSupport.fetchPidData();
    }

    private void open(String key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
                .putExtra("key", key).putExtra("tag", "app");
        activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        // The fragment sits in android.R.id.content, so it is looked up by that container id.
        fragment = (AppResultFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private int rows() {
        // The adapter holds one position more than there are goods: the last position is the
        // footer whose no_more view row(25) reads after 25 goods.
        return fragment.goodsAdapter.getItemCount() - 1;
    }

    private static ShopInfor.ShopSearchParams lastSearch() throws Exception {
        List<StubServer.Req> searches = StubServer.requests("app.shop.example/api/search");
        // Takes the newest recorded request; parseFrom throws if the body is not a valid
        // ShopSearchParams, hence the throws clause.
        return ShopInfor.ShopSearchParams.parseFrom(searches.get(searches.size() - 1).body);
    }

    private View row(int position) {
        RecyclerView list = fragment.resultRecyclerView;
        // Robolectric lays out nothing unless asked. A 1080 by 20000 exactly measured area is tall
        // enough for positions up to the footer at 25 to get views; findViewByPosition returns
        // null for a position left outside it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String title(int position) {
        return text(row(position), R.id.text_title);
    }

    @Test
    public void resultsLoadPageByPageUntilShortPage() throws Exception {
        open("新款");
        AppTestSupport.waitFor(() -> rows() == 20);
        assertEquals("新款", lastSearch().getKeyword());
        assertEquals(1, lastSearch().getPage());
        View first = row(0);
        assertEquals("夏季新款纯棉短袖T恤男", text(first, R.id.text_title));
        assertEquals("减3", text(first, R.id.quanzhi));
        assertEquals("3400人已买", text(first, R.id.text_count));
        assertEquals("天猫", text(first, R.id.text_type));
        // The loading dialog shown for the first page is dismissed once its 20 rows are in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        fragment.refreshLayout.beginLoadingMore();
        // The second page returns only 5 goods (20 to 25), which ends paging: hasMore becomes
        // false and the footer shows no_more.
        AppTestSupport.waitFor(() -> rows() == 25);
        assertEquals(2, lastSearch().getPage());
        assertFalse(fragment.hasMore);
        assertEquals(View.VISIBLE, row(25).findViewById(R.id.no_more).getVisibility());
        // With hasMore false, a further load-more sends nothing: after idling a second the server
        // still holds just the 2 search requests.
        fragment.refreshLayout.beginLoadingMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, StubServer.requests("/api/search").size());
    }

    @Test
    public void emptyLaterPageStepsBack() throws Exception {
        // With an empty keyword, pages 1 and 2 are full and page 3 is empty. The fragment then
        // sets page back to 2, clears hasMore and keeps the 40 rows.
        open("");
        AppTestSupport.waitFor(() -> rows() == 20);
        fragment.refreshLayout.beginLoadingMore();
        AppTestSupport.waitFor(() -> rows() == 40);
        fragment.refreshLayout.beginLoadingMore();
        AppTestSupport.waitFor(() -> !fragment.hasMore);
        assertEquals(3, lastSearch().getPage());
        assertEquals(2, fragment.page);
        assertEquals(40, rows());
    }

    @Test
    public void failedLaterPageIsAskedAgain() throws Exception {
        open("新款");
        AppTestSupport.waitFor(() -> rows() == 20);
        // With the server down the load-more fails, page stays 1 and loading ends. After restart,
        // the next load-more asks page 2 again and adds its 5 goods.
        AppTestSupport.stopServer();
        fragment.refreshLayout.beginLoadingMore();
        AppTestSupport.waitFor(() -> fragment.page == 1 && !fragment.refreshLayout.isLoadingMore());
        AppTestSupport.startServer();
        fragment.refreshLayout.beginLoadingMore();
        AppTestSupport.waitFor(() -> rows() == 25);
        assertEquals(2, lastSearch().getPage());
    }

    @Test
    public void refreshThatRunsAfterLeavingSendsNothing() {
        open("新款");
        AppTestSupport.waitFor(() -> rows() == 20);
        // The refresh is scheduled, then the fragment is removed at once. After idling, the
        // request count is still the single first-page search, so the late refresh sent nothing.
        fragment.refreshLayout.beginRefreshing();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, StubServer.requests("/api/search").size());
    }

    @Test
    public void sortsReloadAndLayoutIsKept() throws Exception {
        open("新款");
        AppTestSupport.waitFor(() -> rows() == 20);
        // The sales sort reloads from page 1 with sort 1; the wait needs both the second request
        // and the list refilled with 20 rows.
        AppTestSupport.click(activity.findViewById(R.id.xiaoliang));
        AppTestSupport.waitFor(() -> StubServer.requests("/api/search").size() == 2 && rows() == 20);
        assertEquals(1, lastSearch().getSort());
        assertEquals("修护精华液新款30ml", title(0));

        // The comprehensive button opens the sort choices; picking ascending reloads with sort 2
        // and copies the choice's label onto the button.
        AppTestSupport.click(activity.findViewById(R.id.zonghe));
        AppTestSupport.click(fragment.ascendingSortText);
        AppTestSupport.waitFor(() -> StubServer.requests("/api/search").size() == 3 && rows() == 20);
        assertEquals(2, lastSearch().getSort());
        assertEquals("婴儿纸尿裤新款超薄L码", title(0));
        assertEquals(fragment.ascendingSortText.getText(), fragment.comprehensiveSortButton.getText());

        // The grid button switches to one column and stores isDefault true in the "SearchAPP"
        // store. Reopening reads that value, starting single-column with linearModeButton shown,
        // and that button switches back and stores false.
        AppTestSupport.click(activity.findViewById(R.id.image_grid));
        assertTrue(new LocalStore(activity, "SearchAPP").getBoolean("isDefault"));
        open("新款");
        assertSame(fragment.singleColumnLayoutManager, fragment.resultRecyclerView.getLayoutManager());
        assertEquals(View.VISIBLE, fragment.linearModeButton.getVisibility());
        AppTestSupport.click(fragment.linearModeButton);
        assertFalse(new LocalStore(activity, "SearchAPP").getBoolean("isDefault"));
        assertSame(fragment.twoColumnLayoutManager, fragment.resultRecyclerView.getLayoutManager());
    }

    @Test
    public void pidKeyShowsPidWithCopy() {
        // This key sends no search; it shows a dialog with the pid, and copy puts that pid both on
        // the clipboard and in the "appCopy" store.
        open("@+7777");
        TextView pid = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_ptpid);
        assertEquals("mm_120_340_560", pid.getText().toString());
        AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.copy_ptpid));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("mm_120_340_560", clipboard.getText().toString());
        assertEquals("mm_120_340_560", new LocalStore(activity, "appCopy").getString("appCopy"));
        assertEquals(0, StubServer.requests("/api/search").size());
    }

    @Test
    public void emptyFirstPageOpensWholeNetworkSearch() {
        // No goods on the first page makes the activity toast, finish and start a
        // SearchResultActivity with tag "api" and the same key. That one finishes too and opens a
        // web page whose q parameter is the key percent-encoded as UTF-8.
        open("没有这种商品");
        AppTestSupport.waitFor(() -> activity.isFinishing());
        assertEquals("站内无此商品，自动为您推荐全网搜索", ShadowToast.getTextOfLatestToast());
        Intent api = shadowOf(activity).getNextStartedActivity();
        assertEquals("api", api.getStringExtra("tag"));
        assertEquals("没有这种商品", api.getStringExtra("key"));

        SearchResultActivity network = Robolectric.buildActivity(SearchResultActivity.class, api).setup().get();
        assertTrue(network.isFinishing());
        Intent page = shadowOf(network).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://world.taobao.com/search/search.htm?q=%E6%B2%A1%E6%9C%89%E8%BF%99%E7%A7%8D%E5%95%86%E5%93%81",
                page.getStringExtra(BaseWebViewActivity.IntentParam.INTENT_PARAM_URL.value));
    }

    @Test
    public void offlineShowsMessageWithoutRequest() {
        // A null active network makes the device look offline, so opening only toasts and leaves
        // the loading dialog hidden.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        open("新款");
        assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, StubServer.requests("/api/search").size());
    }
}
