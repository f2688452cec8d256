/*
 * Opens a ShareDialog for one item with a shortened share link. Each shorten overload builds a
 * parameter string from an item ID and AppConfig values, Base64-encodes it and appends it to
 * sharePicUrl as parameter A. It then asks the short-URL endpoint over OkHttp to shorten it. The
 * request runs asynchronously, and every outcome posts the dialog onto the caller's Handler:
 * success, failure, a non-2xx reply or an exception while building the request. Every outcome
 * except success passes the long URL in place of the short one. The three overloads differ only in
 * the item type, the ID getter and the tag.
 */
package com.xk.span.zutuan.helper;

import okhttp3.Response;
import okhttp3.Request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import com.google.gson.Gson;
import com.xk.span.zutuan.common.ShareDialog;
import com.xk.span.zutuan.model.GoodsSearchData;
import com.xk.span.zutuan.model.SinShortUrlData;
import com.xk.span.zutuan.model.TbGoodsSearchData;

import java.io.IOException;

import model.Pid;

public class ItemCouponTask {
    public Context context;
    public AppConfig config;
    /**
     * Written by each shorten call and read later by its callbacks, so while requests overlap it
     * holds the URL of the latest call.
     */
    String shareUrl;
    /**
     * The configuration is read once here; values saved later are not seen by this instance.
     */
    public ItemCouponTask(Context c){
        this.context = c;
        this.config = new AppConfig(c);
    }

    public void shorten(final Pid.ItemModel item, final Handler mHandler){
        // Example: item 123 gives "a=123&b=<token>&c=<androidPid>&d=1", since channel is always 1
        // in AppConfig.
        String shareparams = "a="+item.getItemId()+"&b="+config.token+"&c="+config.androidPid+"&d="+config.channel;
       // The Base64 text is appended as is, without URL-encoding, and the whole long URL is
       // escaped once below by Uri.encode.
       String encodeString = Base64.encodeToString(shareparams.getBytes(),Base64.NO_WRAP);

        // Picks the separator: a sharePicUrl that already has a query string gets "&A=", otherwise
        // "?A=".
        if(config.sharePicUrl.contains("?")){
            shareUrl  = config.sharePicUrl+"&A="+encodeString;
        }else {
            shareUrl  = config.sharePicUrl+"?A="+encodeString;
        }

        // 尝试新浪短连接
        String longUrl = "https://api.weibo.com/2/short_url/shorten.json?url_long="+Uri.encode(shareUrl)+"&access_token=YOUR_WEIBO_ACCESS_TOKEN";

        try {
            Request request = new Request
                    .Builder()
                    .get()
                    .url(longUrl)
                    .build();
            // enqueue returns at once and the callbacks run on an OkHttp worker thread, so shorten
            // never blocks and the dialog appears later.
            new okhttp3.OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // Network failure: the dialog is still shown, with the long shareUrl in both
                    // URL arguments.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new ShareDialog(item,context, shareUrl, "tag_goods",shareUrl);
                        }
                    });
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    if(response.isSuccessful()){
                        // string() reads the whole body and closes the response.
                        String json = response.body().string();
                        SinShortUrlData sinShortUrlData = new Gson().fromJson(json, SinShortUrlData.class);
                        // Only the first entry of the reply's urls list is used.
                        final String url_short = sinShortUrlData.getUrls().get(0).getUrl_short();
                        // Posting to mHandler moves the dialog construction off the OkHttp thread
                        // onto the Handler's thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The short link is the first URL argument; the long shareUrl is
                                // always passed as the last one.
                                new ShareDialog(item, context, url_short, "tag_goods",shareUrl);
                            }
                        });
                    }else {
                        // Closed here because the body is never read on this path.
                        response.close();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new ShareDialog(item, context, shareUrl, "tag_goods",shareUrl);

                            }
                        });
                    }
                }
            });
        }catch (Exception e){
            // Reached only when building or enqueueing the request throws, for example when
            // Request.Builder rejects the URL; the fallback still shows the long link.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new ShareDialog(item,context, shareUrl, "tag_goods",shareUrl);

                }
            });
        }
    }

    /**
     * Same flow as the Pid.ItemModel overload, with getNid as the ID and the "tag_appSearch" tag.
     */
    public void shorten(final GoodsSearchData.ResultBean.ItemsBean item, final Handler mHandler){
        String shareparams = "a="+item.getNid()+"&b="+config.token+"&c="+config.androidPid+"&d="+config.channel;
        String encodeString = Base64.encodeToString(shareparams.getBytes(),Base64.NO_WRAP);

        if(config.sharePicUrl.contains("?")){
            shareUrl  = config.sharePicUrl+"&A="+encodeString;
        }else {
            shareUrl  = config.sharePicUrl+"?A="+encodeString;
        }

        // 尝试新浪短连接
        String longUrl = "https://api.weibo.com/2/short_url/shorten.json?url_long="+Uri.encode(shareUrl)+"&access_token=YOUR_WEIBO_ACCESS_TOKEN";

        try {
            Request request = new Request
                    .Builder()
                    .get()
                    .url(longUrl)
                    .build();
            new okhttp3.OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new ShareDialog(item,context, shareUrl, "tag_appSearch",shareUrl);
                        }
                    });
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    if(response.isSuccessful()){
                        String json = response.body().string();
                        SinShortUrlData sinShortUrlData = new Gson().fromJson(json, SinShortUrlData.class);
                        final String url_short = sinShortUrlData.getUrls().get(0).getUrl_short();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new ShareDialog(item, context, url_short, "tag_appSearch",shareUrl);
                            }
                        });
                    }else {
                        response.close();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new ShareDialog(item, context, shareUrl, "tag_appSearch",shareUrl);

                            }
                        });
                    }
                }
            });
        }catch (Exception e){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new ShareDialog(item,context, shareUrl, "tag_appSearch",shareUrl);

                }
            });
        }
    }



    /**
     * Same flow again, with getNum_iid as the ID and the "tag_apiSearch" tag.
     */
    public void shorten(final TbGoodsSearchData.ResultsBean item, final Handler mHandler){
        String shareparams = "a="+item.getNum_iid()+"&b="+config.token+"&c="+config.androidPid+"&d="+config.channel;
        String encodeString = Base64.encodeToString(shareparams.getBytes(),Base64.NO_WRAP);

        if(config.sharePicUrl.contains("?")){
            shareUrl  = config.sharePicUrl+"&A="+encodeString;
        }else {
            shareUrl  = config.sharePicUrl+"?A="+encodeString;
        }

        // 尝试新浪短连接
        String longUrl = "https://api.weibo.com/2/short_url/shorten.json?url_long="+Uri.encode(shareUrl)+"&access_token=YOUR_WEIBO_ACCESS_TOKEN";

        try {
            Request request = new Request
                    .Builder()
                    .get()
                    .url(longUrl)
                    .build();
            new okhttp3.OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new ShareDialog(item,context, shareUrl, "tag_apiSearch",shareUrl);
                        }
                    });
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {

                    if(response.isSuccessful()){
                        String json = response.body().string();
                        SinShortUrlData sinShortUrlData = new Gson().fromJson(json, SinShortUrlData.class);
                        final String url_short = sinShortUrlData.getUrls().get(0).getUrl_short();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new ShareDialog(item, context, url_short, "tag_apiSearch",shareUrl);
                            }
                        });
                    }else {
                        // Non-2xx reply: same fallback as a network failure.
                        response.close();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new ShareDialog(item, context, shareUrl, "tag_apiSearch",shareUrl);

                            }
                        });
                    }
                }
            });
        }catch (Exception e){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new ShareDialog(item,context, shareUrl, "tag_apiSearch",shareUrl);

                }
            });
        }
    }

}
