/*
 * Drives the sharing of one search item end to end against the stub server. The detail page's
 * share button opens ShareDialog, whose text ends with a short link that redirects to LONG_URL,
 * and whose grid positions copy, hand off to OnekeyShare or start ShareViewActivity.
 * ShareViewActivity draws a card with a QR code, saves it as a JPEG, broadcasts the file path and
 * then finishes. Native graphics mode gives bitmaps real pixels, so the QR code can be decoded
 * both from the view and from the saved file. The stub server, pid data and the recording ShareSDK
 * and OnekeyShare are reset before the detail activity is built.
 */
package com.xk.span.zutuan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.helper.ItemCouponTask;
import com.xk.span.zutuan.helper.LocalStore;
import com.xk.span.zutuan.model.GoodsSearchData;
import com.xk.span.zutuan.model.TbGoodsSearchData;
import com.xk.span.zutuan.ui.activity.AppSearchDetailActivity;
import com.xk.span.zutuan.ui.activity.SearchResultActivity;
import com.xk.span.zutuan.ui.activity.ShareViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.Serializable;
import java.time.Duration;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import model.Pid;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

/** Sharing a search item: the short link, ShareDialog's actions and the share picture (ShareViewActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareDialogTest {
    /**
     * The link every share leads to: the share address with a Base64 query in parameter A. NO_WRAP
     * keeps line breaks out of the URL. The a value matches the nid checked when the picture is
     * saved.
     */
    static final String LONG_URL = "http://app.shop.example/share?A="
            + Base64.encodeToString("a=560100101&b=stub-token-7f3a&c=mm_120_340_560&d=1".getBytes(), Base64.NO_WRAP);
    GoodsSearchData.ResultBean.ItemsBean item;
    AppSearchDetailActivity detail;
    ClipboardManager clipboard;
    /**
     * Controller of the latest picture activity. text() and pause() act on it, so picture() must
     * run first.
     */
    ActivityController<ShareViewActivity> picture;

    @Before
    public void start() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.fetchPidData();
        ShareSDK.reset();
        OnekeyShare.reset();
        item = AppTestSupport.searchItem("T恤");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppSearchDetailActivity.class).putExtra("item", item);
        detail = Robolectric.buildActivity(AppSearchDetailActivity.class, intent).setup().get();
        clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** Taps the detail page's share button and returns the dialog it opens. */
    private ShareDialog share() {
        AppTestSupport.click(detail.findViewById(R.id.btn_share));
        // Checks both the type and that the dialog is showing, so a dialog dismissed by an earlier
        // action is never returned.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
        return (ShareDialog) ShadowDialog.getLatestDialog();
    }

    private static String content(ShareDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text_share_content)).getText().toString();
    }

    private static void choose(ShareDialog dialog, int position) {
        GridView grid = (GridView) dialog.findViewById(R.id.share_gridView);
        // Builds a fresh item view for the position and clicks it, passing the position as the row
        // id as well.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private ShareViewActivity picture(Intent intent) {
        picture = Robolectric.buildActivity(ShareViewActivity.class, intent).setup();
        return picture.get();
    }

    /**
     * The "tag" extra selects how the card reads the serializable item.
     */
    private ShareViewActivity picture(String tag, Serializable item) {
        return picture(new Intent(RuntimeEnvironment.getApplication(), ShareViewActivity.class).putExtra("tag", tag).putExtra("item", item));
    }

    private String text(int id) {
        return ((TextView) picture.get().findViewById(id)).getText().toString();
    }

    /**
     * Copies the ARGB pixels into zxing's luminance source, binarizes them and decodes. decode
     * throws when no QR code is found, which fails the test.
     */
    private static String readQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void shortLinkEndsShareTextAndActionsCopyOrOpen() throws Exception {
        ShareDialog dialog = share();
        String text = content(dialog);
        // The short link is whatever follows the last ": "; the + 2 skips the colon and the space.
        String shortUrl = text.substring(text.lastIndexOf(": ") + 2);
        assertEquals(" 夏季新款纯棉短袖T恤男\n 【原价】 49.9元\n 【券后价】46.9元\n----------\n推荐理由:夏季新款，领券更划算\n"
                + "----------\n优惠下单地址: " + shortUrl, text);
        // Redirects are not followed, so the Location header itself can be compared with LONG_URL.
        try (Response r = new OkHttpClient.Builder().followRedirects(false).build()
                .newCall(new Request.Builder().url(shortUrl).build()).execute()) {
            assertEquals(LONG_URL, r.header("Location"));
        }

        // The copy button puts the whole share text on the clipboard and records it under
        // "appCopy", the value ClipboardWatcher compares against.
        AppTestSupport.click(dialog.findViewById(R.id.text_copy_shareText));
        assertEquals(text, clipboard.getText().toString());
        assertEquals(text, new LocalStore(detail, "appCopy").getString("appCopy"));
        // Position 4 copies LONG_URL rather than the short link, shows a toast and closes the
        // dialog. Each later action therefore opens a new dialog.
        choose(dialog, 4);
        assertEquals(LONG_URL, clipboard.getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        // Position 3 hands the title, the reason text, the image and the long link to OnekeyShare
        // for QZone.
        choose(share(), 3);
        assertEquals(QZone.NAME, OnekeyShare.lastShown.getPlatform());
        assertEquals("夏季新款纯棉短袖T恤男", OnekeyShare.lastShown.getTitle());
        assertEquals("夏季新款，领券更划算", OnekeyShare.lastShown.getText());
        assertEquals("https://img.alicdn.com/imgextra/i1/560100101.jpg", OnekeyShare.lastShown.getImageUrl());
        assertEquals(LONG_URL, OnekeyShare.lastShown.getUrl());

        // Position 5 starts ShareViewActivity with tag_appSearch and the same item.
        choose(share(), 5);
        Intent save = shadowOf(detail).getNextStartedActivity();
        assertEquals(ShareViewActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("tag_appSearch", save.getStringExtra("tag"));
        assertEquals(560100101L, ((GoodsSearchData.ResultBean.ItemsBean) save.getSerializableExtra("item")).getNid());
        assertEquals("保存推广图片成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureSharesSendTheSavedPicture() {
        String[] platforms = {Wechat.NAME, WechatMoments.NAME, QQ.NAME};
        // Grid positions 0 to 2 are Wechat, WechatMoments and QQ, in that order.
        for (int i = 0; i < platforms.length; i++) {
            ShareDialog dialog = share();
            choose(dialog, i);
            // A picture share also copies the share text.
            assertEquals(content(dialog), clipboard.getText().toString());
            ShareViewActivity activity = picture(shadowOf(detail).getNextStartedActivity());
            AppTestSupport.waitFor(activity::isFinishing);
            picture.pause();
            int shares = i + 1;   // each share's receiver is gone after it: later pictures share once
            // shares is a final copy of i + 1 so the lambda can capture it. ShareSDK.shared grows
            // by one on each pass.
            AppTestSupport.waitFor(() -> ShareSDK.shared.size() == shares);
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            Platform.ShareParams params = ShareSDK.lastShared.get(platforms[i]);
            assertEquals(Platform.SHARE_IMAGE, params.getShareType());
            // Broadcasts pile up across passes, so the path is read counting from the end of the
            // list. The platform receives the saved image file.
            assertEquals(sent.get(sent.size() - 2).getStringExtra("path"), params.getImagePath());
        }
    }

    @Test
    public void listShareWithoutShortLinkUsesLongLink() {
        // The next request to that host fails, so the list's share falls back to LONG_URL.
        StubServer.failNext(1, "api.weibo.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("key", "T恤");
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) results.findViewById(R.id.searchApp_recy);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The list has no window, so it creates child rows only when measured and laid out by
        // hand.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        AppTestSupport.click(list.getChildAt(0).findViewById(R.id.text_share));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(content((ShareDialog) ShadowDialog.getLatestDialog()).endsWith("优惠下单地址: " + LONG_URL));
    }

    @Test
    public void pictureCardIsSavedAndAnnouncedThenCloses() throws Exception {
        ShareViewActivity activity = picture("tag_appSearch", item);
        assertEquals("夏季新款纯棉短袖T恤男", text(R.id.text_title));
        assertEquals("46.9", text(R.id.text_price));
        assertEquals("46.9", text(R.id.text_final_price));
        // App search coupons show one decimal here, unlike goods cards, which drop the fraction.
        assertEquals("减3.0", text(R.id.quanzhi));
        assertEquals("3400已抢购", text(R.id.text_count));
        assertEquals(View.GONE, activity.findViewById(R.id.text_kouling).getVisibility());
        ImageView qrCode = (ImageView) activity.findViewById(R.id.image_share_qrCode);
        assertEquals(LONG_URL, readQr(((BitmapDrawable) qrCode.getDrawable()).getBitmap()));
        // Closing waits for the card to be saved, so the activity is still open right after setup.
        assertFalse(activity.isFinishing());

        AppTestSupport.waitFor(activity::isFinishing);
        // By the time it finishes, the top image has been loaded.
        assertNotNull(((ImageView) activity.findViewById(R.id.image_top)).getDrawable());
        picture.pause();
        // The first broadcast carries the saved file's path in its "path" extra.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.xk.imagePath", sent.getAction());
        File saved = new File(sent.getStringExtra("path"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "shareImage"), saved.getParentFile());
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        Bitmap card = BitmapFactory.decodeFile(saved.getPath(), jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        // The JPEG is a snapshot of view_share at its laid-out width.
        assertEquals(activity.findViewById(R.id.view_share).getWidth(), jpeg.outWidth);
        // Cropping the saved card at the QR view's bounds still reads LONG_URL, even after JPEG
        // compression.
        assertEquals(LONG_URL, readQr(Bitmap.createBitmap(card, qrCode.getLeft(), qrCode.getTop(), qrCode.getWidth(), qrCode.getHeight())));
    }

    @Test
    public void goodsShareTextShowsPricesInYuanWithCents() throws Exception {
        // Prices are in cents: 12850 is 128.5 yuan, and 12850 - 1000 = 11850 is 118.5 yuan.
        Pid.ItemModel goods = Pid.ItemModel.newBuilder().setItemId(560100101).setShowTitle("G").setShowPrice(12850).setQuanAmount(1000).build();
        // Shortening runs with a main-looper handler and ends in the ShareDialog awaited below.
        new ItemCouponTask(detail).shorten(goods, new Handler(Looper.getMainLooper()));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
        String text = content((ShareDialog) ShadowDialog.getLatestDialog());
        assertTrue(text, text.startsWith(" G\n 【原价】 128.5元\n 【券后价】118.5元\n"));

        // a share address with its own query: the short link still leads to the whole link
        new LocalStore(detail, "getConfig").put("sharePicUrl", "http://app.shop.example/share?from=app");
        new ItemCouponTask(detail).shorten(goods, new Handler(Looper.getMainLooper()));
        // Waits until the latest dialog's text differs from the first, so the second call's dialog
        // is read.
        AppTestSupport.waitFor(() -> !content((ShareDialog) ShadowDialog.getLatestDialog()).equals(text));
        String shared = content((ShareDialog) ShadowDialog.getLatestDialog());
        try (Response r = new OkHttpClient.Builder().followRedirects(false).build()
                .newCall(new Request.Builder().url(shared.substring(shared.lastIndexOf(": ") + 2)).build()).execute()) {
            // The share address already has a query, so A is joined with "&" instead of "?".
            assertEquals(LONG_URL.replace("?A=", "?from=app&A="), r.header("Location"));
        }
    }

    @Test
    public void goodsAndNetworkCardsShowTheirPrices() {
        Pid.ItemModel goods = Pid.ItemModel.newBuilder().setItemId(1).setShowTitle("G").setPic("//img.alicdn.com/g.jpg")
                .setShowPrice(2990).setQuanAmount(550).setEHYPrice(2990).build();
        ShareViewActivity activity = picture("tag_goods", goods);
        // (2990 - 550) / 100 = 24.4. The coupon of 550 shows as 减5, so fractional yuan are
        // dropped.
        assertEquals("24.4", text(R.id.text_final_price));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_quanhou).getVisibility());
        assertEquals("减5", text(R.id.quanzhi));
        AppTestSupport.waitFor(activity::isFinishing);

        // With a threshold of 3000, the final price slot shows 满30减5 and the 券后 label is hidden.
        activity = picture("tag_goods", goods.toBuilder().setQuanStarFee(3000).build());
        assertEquals("满30减5", text(R.id.text_final_price));
        assertEquals(View.GONE, activity.findViewById(R.id.text_quanhou).getVisibility());

        picture("tag_apiSearch", new Gson().fromJson("{\"num_iid\":9,\"title\":\"W\",\"pict_url\":\"https://gw.alicdn.com/w.jpg\","
                + "\"zk_final_price\":\"39.90\",\"coupon_info\":\"满30元减5元\",\"volume\":12}", TbGoodsSearchData.ResultsBean.class));
        // 39.90 minus the 5 yuan read from coupon_info gives 34.90, keeping two decimals.
        assertEquals("34.90", text(R.id.text_final_price));
        assertEquals("减5", text(R.id.quanzhi));
        assertEquals("12已抢购", text(R.id.text_count));
    }

    @Test
    public void networkItemWithoutCouponSharesItsPrice() {
        TbGoodsSearchData.ResultsBean plain = new Gson().fromJson("{\"num_iid\":9,\"title\":\"W\","
                + "\"pict_url\":\"https://gw.alicdn.com/w.jpg\",\"zk_final_price\":\"39.90\"}", TbGoodsSearchData.ResultsBean.class);
        picture("tag_apiSearch", plain);
        assertEquals("39.90", text(R.id.text_final_price));
        // With no coupon_info the coupon counts as zero, so the final price equals the list price.
        assertEquals("减0", text(R.id.quanzhi));
        // A ShareDialog built directly with empty strings still writes the list price as the
        // after-coupon price.
        assertTrue(content(new ShareDialog(plain, detail, "", "tag_apiSearch", "")).contains(" 【券后价】39.90元\n"));
    }

    @Test
    public void pictureThatFailsLeavesPageOpen() throws Exception {
        ShareViewActivity activity = picture("tag_appSearch", new Gson().fromJson(
                "{\"nid\":5,\"title\":\"X\",\"pic\":\"http://app.shop.example/none.jpg\"}", GoodsSearchData.ResultBean.ItemsBean.class));
        // Waits for the image request, which the stub server has nothing to serve for.
        AppTestSupport.waitFor(() -> StubServer.requests("app.shop.example/none.jpg").size() == 1);
        // The sleep lets the failed load return on its own thread. Idling the main looper for a
        // second then runs anything that load posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
    }
}
