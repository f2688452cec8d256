/*
 * Shows a bottom-anchored dialog of six share targets for one product and sends each tap down a
 * sharing path. Either constructor builds the dialog, fills a text view with the product's share
 * copy and binds a grid whose positions 0 to 5 map to WeChat, WeChat Moments, QQ, QQ space,
 * copying a link and opening ShareViewActivity. For the first three targets, the copy goes to the
 * clipboard and ShareViewActivity is opened with the item. A receiver registered on the context
 * then waits for an image path broadcast, and shareToPlatform posts that image through ShareSDK
 * and unregisters the receiver. The shareReceiver field carries the receiver from
 * prepareShareReceiver to the click handler and on to the platform callback, so those steps must
 * run in that order. The static helpers share text, links or one-key content without a dialog
 * instance.
 */
package com.xk.span.zutuan.common;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.google.gson.Gson;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.helper.AppConfig;
import com.xk.span.zutuan.helper.LocalStore;
import com.xk.span.zutuan.model.GoodsSearchData;
import com.xk.span.zutuan.model.SinShortUrlData;
import com.xk.span.zutuan.model.TbGoodsSearchData;
import com.xk.span.zutuan.ui.activity.ShareViewActivity;
import com.xk.span.zutuan.ui.dialog.BaseDialog;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Pid;

/**
 * Both constructors do all their work at construction: they show the dialog, fill it and attach
 * listeners, and no later setup call is needed.
 */
public class ShareDialog extends BaseDialog {

    /**
     * Parallel to shareLabels: index i of both arrays becomes grid cell i, and the click switch
     * relies on that same order, so a reorder here must be matched in every switch below.
     */
    private int[] shareIcons;
    private String[] shareLabels;
    private GridView gridView;
    private SimpleAdapter adapter;
    /**
     * Supplies token, androidPid, channel and sharePicUrl, which the first constructor uses to
     * build the share link.
     */
    private AppConfig config;
    /**
     * Only the first constructor sets this; its click handler reads it for the QQ space and
     * copy-link cells.
     */
    private String shareUrl;
    /**
     * Reassigned on each WeChat, Moments or QQ tap by prepareShareReceiver, then registered by the
     * click handler and unregistered inside shareToPlatform once the platform reports an outcome.
     */
    private BroadcastReceiver shareReceiver;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the dialog, so
     * work posted to it from the network callback runs on that thread and may touch views.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String shortUrl = bundle.getString("shortUrl");
        }
    };

    /**
     * 商品分享到各平台
     */
    public <T extends Serializable> ShareDialog( final Context context,  String title,  String text,  String imgUrl,  String shareUrl, final T serializable, final String tag) {
        // Precondition: tag must be non-null, because tag.equals is called on it, and serializable
        // must have the type that tag implies, or the cast throws ClassCastException.
        super(context);
        shareIcons = new int[]{R.drawable.wechat,
                R.drawable.wechatmoments,
                R.drawable.qq,
                R.drawable.qzone,
                R.drawable.link,
                R.drawable.share_pic
        };
        shareLabels = new String[]{"微信",
                "微信朋友圈",
                "QQ",
                "QQ空间",
                "复制链接",
                "保存分享图片"
        };

        View layout=getLayoutInflater().inflate( R.layout.share_gridview, null);
        config=new AppConfig( context);
        window.setContentView(layout);
        window.setGravity(Gravity.BOTTOM);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // show() runs before the views are looked up, so the dialog appears at once and its
        // content is filled in afterwards, partly by an asynchronous request.
        if (context != null) {
            show();
        }

        gridView = window.findViewById(R.id.share_gridView);
        final TextView contentText = window.findViewById(R.id.text_share_content);
        // The link that QQ space and copy link share: the given one, or the one computed below.
        this.shareUrl = shareUrl;

        // A null item returns from the constructor here, which skips the copy button and grid
        // setup, so none of the cells respond.
        if(tag.equals("tag_goods")) {
            Pid.ItemModel mModel = (Pid.ItemModel) serializable;
            if (mModel == null)
                return;

            // Packs item id, token, pid and channel as a query-style string; it is then
            // Base64-encoded into the single A parameter.
            String fullLink = "a=" + mModel.getItemId() + "&b=" + config.token + "&c=" + config.androidPid + "&d=" + config.channel;
            // NO_WRAP keeps the encoded value free of line breaks, so it stays one unbroken URL
            // parameter.
            String encodeUrl = Base64.encodeToString(fullLink.getBytes(), Base64.NO_WRAP);
            // Chooses the separator so the A parameter joins correctly: a sharePicUrl that already
            // has a query gets "&A=", and one without gets "?A=".
            if (config.sharePicUrl.contains( "?")) {
                this.shareUrl = config.sharePicUrl + "&A=" + encodeUrl;
            } else {
                this.shareUrl = config.sharePicUrl + "?A=" + encodeUrl;
            }
        }

        // Builds the same link as the goods case, but from getNid(), and then shortens it
        // asynchronously to fill the share text.
        if(tag.equals("tag_appSearch")) {
            final GoodsSearchData.ResultBean.ItemsBean itemsBean = (GoodsSearchData.ResultBean.ItemsBean) serializable;
            if (itemsBean == null)
                return;

            String fullLink = "a=" + itemsBean.getNid() + "&b=" + config.token + "&c=" + config.androidPid + "&d=" + config.channel;
            String encodeUrl = Base64.encodeToString(fullLink.getBytes(), Base64.NO_WRAP);
            if (config.sharePicUrl.contains( "?")) {
                this.shareUrl = config.sharePicUrl + "&A=" + encodeUrl;
            } else {
                this.shareUrl = config.sharePicUrl + "?A=" + encodeUrl;
            }

            // The long link is passed through Uri.encode because its own "?" and "&" would
            // otherwise be read as parameters of the shortening request.
            String shortenUrl = "https://api.weibo.com/2/short_url/shorten.json?url_long="
                    + Uri.encode(this.shareUrl)
                    + "&access_token=" + "YOUR_WEIBO_ACCESS_TOKEN";
            // enqueue runs the request on OkHttp's background threads and the callbacks fire
            // there, so the constructor returns without waiting; on failure, the text view keeps
            // its layout content.
            new OkHttpClient().newCall(new Request.Builder()
                    .get()
                    .url(shortenUrl)
                    .build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // string() reads the whole body and closes it; only a successful
                            // response is parsed.
                            if(response.isSuccessful()) {
                                final String json = response.body().string();
                                SinShortUrlData shortUrlData = new Gson().fromJson(json, SinShortUrlData.class);
                                // Takes the first entry of the returned urls list, the one
                                // matching the single url_long sent.
                                final String mShortUrl = shortUrlData.getUrls().get(0).getUrl_short();
                                // The view update is posted to messageHandler because a TextView
                                // must be changed on the thread that owns it, not on OkHttp's
                                // callback thread.
                                messageHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        contentText.setText(" " + itemsBean.getTitle() + "\n"
                                                + " 【原价】 " + itemsBean.getSKUPrice() + "元" + "\n"
                                                + " 【券后价】" + itemsBean.getPrice() + "元" + "\n"
                                                + "----------" + "\n"
                                                + "推荐理由:" + itemsBean.getRecommend() + "\n"
                                                + "----------" + "\n优惠下单地址: " + mShortUrl);
                                    }
                                });
                            } else {
                                response.close();
                            }
                        }
                    });
        }

        // Copies whatever the text view holds at tap time, so in the search case a tap before the
        // shortened link arrives copies the earlier text.
        TextView copyText = (TextView) window.findViewById(R.id.text_copy_shareText);
        copyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText( context, "复制成功", Toast.LENGTH_SHORT).show();
                ClipboardManager mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                mClipboardManager.setText(contentText.getText().toString());   //将文本设置为剪贴板内容
                // The copied text is also saved under the key appCopy, in addition to being put on
                // the clipboard.
                LocalStore appCopyStore = new LocalStore( context, "appCopy");
                appCopyStore.put("appCopy",contentText.getText().toString());
            }
        });

        // Each map holds one cell's icon and label under the keys the adapter below binds.
        List<Map<String,Object>> listItems = new ArrayList<>();
        for(int i=0;i<shareIcons.length;i++){
            Map<String,Object> listItem = new HashMap<>();
            listItem.put("ItemImage",shareIcons[i]);
            listItem.put("ItemText",shareLabels[i]);
            listItems.add(listItem);
        }

        // SimpleAdapter matches keys to views by position: ItemImage goes to image_share and
        // ItemText to text_share.
        adapter = new SimpleAdapter(context,listItems,
                R.layout.item_grid_share, new String[]{"ItemImage", "ItemText"},
                new int[]{R.id.image_share,R.id.text_share});

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A fresh clipboard manager and store are fetched on every tap, so nothing cached
                // between taps can be stale.
                ClipboardManager mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                LocalStore appCopyStore = new LocalStore( context, "appCopy");
                switch (position){
                    //微信
                    case 0:
                        // prepareShareReceiver must run first, because it assigns the
                        // shareReceiver field that registerReceiver reads on the next line.
                        IntentFilter wechatFilter = prepareShareReceiver(Wechat.NAME, mClipboardManager, appCopyStore, contentText, context, tag, serializable);
                        context.registerReceiver(shareReceiver, wechatFilter);
                        dismiss();
                        break;
                    //微信朋友圈
                    case 1:
                        IntentFilter momentsFilter = prepareShareReceiver(WechatMoments.NAME, mClipboardManager, appCopyStore, contentText, context, tag, serializable);
                        context.registerReceiver(shareReceiver, momentsFilter);
                        dismiss();
                        break;
                    case 2:
                        IntentFilter qqFilter = prepareShareReceiver(QQ.NAME, mClipboardManager, appCopyStore, contentText, context, tag, serializable);
                        context.registerReceiver(shareReceiver, qqFilter);
                        dismiss();
                        break;
                    case 3:
                        // Uses the constructor's title, text and image, and the share link as
                        // computed above; the share copy in the text view is not used here.
                        shareOneKey(QZone.NAME, context, title, text, imgUrl, ShareDialog.this.shareUrl);
                        dismiss();
                        break;
                    case 4:
                        Toast.makeText( context, "复制成功", Toast.LENGTH_SHORT).show();
                        // Copies the link itself, not the share text, and saves it under the same
                        // appCopy key.
                        mClipboardManager.setText(ShareDialog.this.shareUrl);
                        appCopyStore.put("appCopy",ShareDialog.this.shareUrl);
                        dismiss();
                        break;
                    case 5:
                        // Passes the same tag and item extras that prepareShareReceiver sends, but
                        // registers no receiver, so no platform share follows.
                        Intent mIntent = new Intent(context, ShareViewActivity.class);
                        Bundle mBundle=new Bundle();
                        mBundle.putString("tag", tag);
                        mBundle.putSerializable("item", serializable);
                        mIntent.putExtras(mBundle);
                        context.startActivity(mIntent);
                        Toast.makeText( context, "保存推广图片成功", Toast.LENGTH_SHORT).show();
                        dismiss();
                        break;
                    default:
                        dismiss();
                        break;
                }
            }
        });
    }

    /**
     * 商品分享，文案附带下单地址
     */
    public <T extends Serializable> ShareDialog(final T serializable, final Context context, final String orderUrl, final String tag, final String linkUrl) {
        // Has the same preconditions as the first constructor: tag must be non-null and
        // serializable must match it. Here the share text is built synchronously, with orderUrl as
        // the order line and linkUrl as the link.
        super(context);
        shareIcons = new int[]{R.drawable.wechat,
                R.drawable.wechatmoments,
                R.drawable.qq,
                R.drawable.qzone,
                R.drawable.link,
                R.drawable.share_pic
        };
        shareLabels = new String[]{"微信",
                "微信朋友圈",
                "QQ",
                "QQ空间",
                "复制链接",
                "保存分享图片"
        };

        View layout=getLayoutInflater().inflate( R.layout.share_gridview, null);
        config = new AppConfig( context);
        window.setContentView(layout);
        window.setGravity(Gravity.BOTTOM);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        if (context != null) {
            show();
        }

        gridView = window.findViewById(R.id.share_gridView);
        final TextView contentText = window.findViewById(R.id.text_share_content);

        // A null item returns early, leaving the copy button and grid without listeners.
        if(tag.equals("tag_goods")) {
            Pid.ItemModel mModel = (Pid.ItemModel) serializable;
            if (mModel == null)
                return;

            // Prices are divided by 100.0 for display: showPrice 1990 and quanAmount 500 give 【原价】
            // 19.9 and 【券后价】 14.9.
            String shareText = " " + mModel.getShowTitle() + "\n"
                    + " 【原价】 " + mModel.getShowPrice() / 100.0 + "元" + "\n"
                    + " 【券后价】" + (mModel.getShowPrice() - mModel.getQuanAmount()) / 100.0 + "元" + "\n"
                    + "----------" + "\n"
                    + "推荐理由:" + mModel.getRecommend() + "\n"
                    + "----------";
            String orderLine = "\n优惠下单地址: " + orderUrl;
            // orderUrl must be non-null; an empty one drops the order line, so the text ends at
            // the last dashes.
            if(orderUrl.length() > 0){
                contentText.setText(shareText + orderLine);
            } else {
                contentText.setText(shareText);
            }
        }

        // Search items already carry display prices, so they are printed as they are, with no
        // scaling or subtraction.
        if(tag.equals("tag_appSearch")) {
            GoodsSearchData.ResultBean.ItemsBean itemsBean = (GoodsSearchData.ResultBean.ItemsBean) serializable;
            if (itemsBean == null)
                return;

            String shareText = " " + itemsBean.getTitle() + "\n"
                    + " 【原价】 " + itemsBean.getSKUPrice() + "元" + "\n"
                    + " 【券后价】" + itemsBean.getPrice() + "元" + "\n"
                    + "----------" + "\n"
                    + "推荐理由:" + itemsBean.getRecommend() + "\n"
                    + "----------";
            String orderLine = "\n优惠下单地址: " + orderUrl;
            if(orderUrl.length() > 0){
                contentText.setText(shareText + orderLine);
            } else {
                contentText.setText(shareText);
            }
        }

        if(tag.equals("tag_apiSearch")) {
            TbGoodsSearchData.ResultsBean resultsBean = (TbGoodsSearchData.ResultsBean) serializable;
            if (resultsBean == null)
                return;
            // The coupon amount is taken from this text, since the result has no separate numeric
            // coupon field.
            String mCouponInfo = resultsBean.getCoupon_info();
            // Coupon text like "满30元减5元"; none, or text of another shape, counts as no coupon.
            boolean hasCoupon = mCouponInfo != null && mCouponInfo.matches("满\\d+(\\.\\d+)?元减\\d+(\\.\\d+)?元");
            // For "满30元减5元" this yields "30", the text between the first character and the first
            // 元.
            String mPriceStr = hasCoupon ? mCouponInfo.substring(1, mCouponInfo.indexOf("元")) : "";
            // For "满30元减5元", the text after 减 and before the last 元 is "5", so couponPrice is 5.0;
            // without a matching coupon it is 0.
            double couponPrice = hasCoupon ? Double.parseDouble(mCouponInfo.substring(mCouponInfo.indexOf("减") + 1, mCouponInfo.lastIndexOf("元"))) : 0;
            // zk_final_price must parse as a number, or this throws; "25.90" minus 5.0 gives 20.9.
            double mGoodsPrice = Double.parseDouble(resultsBean.getZk_final_price()) - couponPrice;
            // Formats to two decimals, so 20.9 prints as "20.90"; the formatting uses the default
            // locale, which decides the decimal separator.
            String resultStr = String.format("%.2f", mGoodsPrice);

            String shareText = " " + resultsBean.getTitle() + "\n"
                    + " 【原价】 " + resultsBean.getZk_final_price() + "元" + "\n"
                    + " 【券后价】" + resultStr + "元" + "\n"
                    + "----------" + "\n"
                    + "推荐理由:" + resultsBean.getItem_description() + "\n"
                    + "----------";
            String orderLine = "\n优惠下单地址: " + orderUrl;
            if(orderUrl.length() > 0){
                contentText.setText(shareText + orderLine);
            } else {
                contentText.setText(shareText);
            }
        }

        // This copy behaves as in the first constructor, but here the text is already complete
        // when the dialog shows.
        TextView copyText = window.findViewById(R.id.text_copy_shareText);
        copyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText( context, "复制成功", Toast.LENGTH_SHORT).show();
                ClipboardManager mClipboardManager = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                mClipboardManager.setText(contentText.getText().toString());   //将文本设置为剪贴板内容
                LocalStore appCopyStore = new LocalStore( context, "appCopy");
                appCopyStore.put("appCopy",contentText.getText().toString());
            }
        });

        List<Map<String,Object>> list = new ArrayList<>();
        for(int i=0;i<shareIcons.length;i++){
            Map<String,Object> listItem = new HashMap<>();
            listItem.put("ItemImage",shareIcons[i]);
            listItem.put("ItemText",shareLabels[i]);
            list.add(listItem);
        }

        adapter = new SimpleAdapter(context, list,R.layout.item_grid_share,
                new String[]{"ItemImage", "ItemText"},
                new int[]{R.id.image_share,R.id.text_share});

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell order here matches shareIcons, so positions 0 to 5 pick the same
                // targets as in the first constructor.
                ClipboardManager mClipboardManager = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                LocalStore appCopyStore = new LocalStore( context, "appCopy");
                switch (position){
                    //微信好友
                    case 0:
                        // This runs in the same order as above: the receiver is prepared before
                        // registration, and dismiss() follows so the dialog closes while
                        // ShareViewActivity opens.
                        IntentFilter wechatFilter = prepareShareReceiver(Wechat.NAME, mClipboardManager, appCopyStore, contentText, context, tag, serializable);
                        context.registerReceiver(shareReceiver, wechatFilter);
                        dismiss();
                        break;
                    //微信朋友圈
                    case 1:
                        IntentFilter momentsFilter = prepareShareReceiver(WechatMoments.NAME, mClipboardManager, appCopyStore, contentText, context, tag, serializable);
                        context.registerReceiver(shareReceiver, momentsFilter);
                        dismiss();
                        break;
                    // QQ好友
                    case 2:
                        IntentFilter qqFilter = prepareShareReceiver(QQ.NAME, mClipboardManager, appCopyStore, contentText, context, tag, serializable);
                        context.registerReceiver(shareReceiver, qqFilter);
                        dismiss();
                        break;
                    case 3:
                        // QQ space first puts the share text on the clipboard. The QZone post
                        // itself carries the title, recommendation, picture and linkUrl, not the
                        // full share text.
                        mClipboardManager.setText(contentText.getText().toString());
                        appCopyStore.put("appCopy",contentText.getText().toString());
                        // Only the three known tags post; any other tag copies the text and closes
                        // the dialog without sharing.
                        if(tag.equals("tag_goods")) {
                            Pid.ItemModel mModel = (Pid.ItemModel) serializable;
                            shareOneKey(QZone.NAME, context, mModel.getShowTitle(), mModel.getRecommend(), mModel.getPic(), linkUrl);
                        }

                        if(tag.equals("tag_appSearch")) {
                            GoodsSearchData.ResultBean.ItemsBean itemsBean = (GoodsSearchData.ResultBean.ItemsBean) serializable;
                            shareOneKey(QZone.NAME, context, itemsBean.getTitle(), itemsBean.getRecommend(), itemsBean.getPic(), linkUrl);
                        }

                        if(tag.equals("tag_apiSearch")) {
                            TbGoodsSearchData.ResultsBean resultsBean = (TbGoodsSearchData.ResultsBean) serializable;
                            shareOneKey(QZone.NAME, context, resultsBean.getTitle(), resultsBean.getItem_description(), resultsBean.getPict_url(), linkUrl);
                        }
                        dismiss();
                        break;
                    case 4:
                        Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                        // Copies linkUrl, not orderUrl, so the copied link can differ from the one
                        // in the share text.
                        mClipboardManager.setText(linkUrl);
                        appCopyStore.put("appCopy",linkUrl);
                        dismiss();
                        break;
                    case 5:
                        Intent mIntent = new Intent(context, ShareViewActivity.class);
                        Bundle mBundle=new Bundle();
                        mBundle.putString("tag", tag);
                        mBundle.putSerializable("item", serializable);
                        mIntent.putExtras(mBundle);
                        context.startActivity(mIntent);
                        Toast.makeText(context, "保存推广图片成功", Toast.LENGTH_SHORT).show();
                        dismiss();
                        break;
                    default:
                        dismiss();
                        break;
                }
            }
        });
    }

    /********************Share Function********************/

    @NonNull
    private <T extends Serializable> IntentFilter prepareShareReceiver(final String platformName, ClipboardManager mClipboardManager, LocalStore appCopyStore, final TextView contentText, Context context, String tag, T serializable) {
        // Puts the share text on the clipboard and in appCopy, then opens ShareViewActivity with
        // the tag and item. It creates the receiver for the image path, stores it in shareReceiver
        // and returns the filter the caller must register it with. Registration is left to the
        // caller, so the method itself only builds the receiver and filter.
        mClipboardManager.setText(contentText.getText().toString());
        appCopyStore.put("appCopy",contentText.getText().toString());
        Intent mIntent = new Intent(context, ShareViewActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("tag", tag);
        mBundle.putSerializable("item", serializable);
        mIntent.putExtras(mBundle);
        context.startActivity(mIntent);
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this action reach the receiver; the image path is expected in their
        // "path" extra.
        filter.addAction("com.xk.imagePath");
        // platformName is captured here, so the image that later arrives goes to the platform that
        // was tapped.
        shareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String imagePath = intent.getStringExtra("path");
                shareToPlatform(context, shareReceiver, platformName, imagePath);
            }
        };
        return filter;
    }

    /**
     * Shares a local image file to one ShareSDK platform and ties the receiver's lifetime to the
     * outcome. The receiver is unregistered in each of onComplete, onError and onCancel, so it is
     * removed exactly once whichever way the share ends.
     */
    public static void shareToPlatform(final Context context, final BroadcastReceiver receiver, String platformType, final String imagePath) {
        Platform.ShareParams sp = new Platform.ShareParams();

        sp.setShareType(Platform.SHARE_IMAGE);
        sp.setImagePath(imagePath);
        Platform platform = ShareSDK.getPlatform(platformType);
        // The listener is set before share() is called, so an outcome reported right away still
        // unregisters the receiver.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                context.unregisterReceiver(receiver);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                context.unregisterReceiver(receiver);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                context.unregisterReceiver(receiver);
            }
        });
        // share() only starts the request; the outcome arrives later through the listener above.
        platform.share(sp);
    }

    /**
     * Opens ShareSDK's one-key share UI for a title, text, web image and link. Both callers here
     * pass QZone.NAME as the platform.
     */
    public static void shareOneKey(String platformName, Context context, String title, String text, String imgUrl, String shareUrl){
        OnekeyShare oks = new OnekeyShare();
        // setPlatform is skipped for a null name, so the one-key share is then not fixed to a
        // single platform.
        if(platformName!=null){
            oks.setPlatform(platformName);
        }
        // Turns off single sign-on during authorization for this share.
        oks.disableSSOWhenAuthorize();

        // 标题
        oks.setTitle(title);
        // 分享文本
        oks.setText(text);
        // 图片的网络路径
        oks.setImageUrl(imgUrl);
        // 分享链接
        oks.setTitleUrl(shareUrl);
        // The same link is set as both the title link and the content link, so it is present in
        // whichever field the chosen platform reads.
        oks.setUrl(shareUrl);

        // 分享此内容的网站名称
        oks.setSite("demoshop");
        // 分享此内容的网站地址
        oks.setSiteUrl("http://demoshop.example");

        // show() needs a Context able to display the share UI; it returns before the share
        // finishes.
        oks.show(context);
    }

    /**
     * Sends type and path as one plain-text message, with a space between them, aimed at QQ's
     * JumpActivity through the system chooser.
     */
    public static void shareToQq(Context context,String type, String path){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, type + " " + path);
        intent.setType("text/plain");

        try {
            // setClassName makes the intent explicit, so the chooser is built around that one
            // target activity.
            intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            Intent mIntent = Intent.createChooser(intent, "选择分享途径");
            if (mIntent != null) {
                context.startActivity(mIntent);
            }
        } catch (Exception e) {
            // If building or starting the chooser throws, the same send intent is started directly
            // instead.
            context.startActivity(intent);
        }
    }

    // 分享文本到指定平台
    public static void shareText(String platformName, String title, String path){
        // Posts title and path as a single text message, joined by a space. No listener is set, so
        // the outcome is not reported back here.
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_TEXT);
        sp.setText(title + " " + path);

        Platform platform = ShareSDK.getPlatform(platformName);
        platform.share(sp);
    }

    // 分享链接到指定平台
    public static void shareLink(String platformName, String title, String path, String url) {
        // Posts a webpage share: path becomes the body text and url the target link. Like
        // shareText, it sets no listener, so success or failure is not observed.
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(title);
        sp.setText(path);
        sp.setUrl(url);

        Platform platform = ShareSDK.getPlatform(platformName);
        platform.share(sp);
    }
}
