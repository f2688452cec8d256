package com.xk.span.zutuan.helper;

import a.aa;
import a.y;

import android.content.Context;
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
    public static Context context;
    public static AppConfig config;
    static String shareUrl;
    public ItemCouponTask(Context c){
        this.context = c;
        this.config = new AppConfig(c);
    }

    public void shorten(final Pid.ItemModel m, final Handler  mHandler){
        String shareparams = "a="+m.getItemId()+"&b="+config.token+"&c="+config.androidPid+"&d="+config.channel;
       String encodeString = Base64.encodeToString(shareparams.getBytes(),Base64.NO_WRAP);

        if(config.sharePicUrl.contains("?")){
            shareUrl  = config.sharePicUrl+"&A="+encodeString;
        }else {
            shareUrl  = config.sharePicUrl+"?A="+encodeString;
        }

        // 尝试新浪短连接
        String longUrl = "https://api.weibo.com/2/short_url/shorten.json?url_long="+shareUrl+"&access_token=YOUR_WEIBO_ACCESS_TOKEN";

        try {
            y r = new y
                    .a_2()
                    .a()
                    .a(longUrl)
                    .b();
            new a.v().a(r).a(new a.f() {
                @Override
                public void onFailure(a.e call, IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new ShareDialog(m,context, shareUrl, "tag_goods",shareUrl);
                        }
                    });
                }

                @Override
                public void onResponse(a.e call, aa response) throws IOException {
                    if(response.c()){
                        String json = response.f().f();
                        SinShortUrlData sinShortUrlData = new Gson().fromJson(json, SinShortUrlData.class);
                        final String url_short = sinShortUrlData.getUrls().get(0).getUrl_short();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new ShareDialog(m, context, url_short, "tag_goods",shareUrl);
                            }
                        });
                    }else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new ShareDialog(m, context, shareUrl, "tag_goods",shareUrl);

                            }
                        });
                    }
                }
            });
        }catch (Exception e){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new ShareDialog(m,context, shareUrl, "tag_goods",shareUrl);

                }
            });
        }
    }

    public void shorten(final GoodsSearchData.ResultBean.ItemsBean m, final Handler  mHandler){
        String shareparams = "a="+m.getNid()+"&b="+config.token+"&c="+config.androidPid+"&d="+config.channel;
        String encodeString = Base64.encodeToString(shareparams.getBytes(),Base64.NO_WRAP);

        if(config.sharePicUrl.contains("?")){
            shareUrl  = config.sharePicUrl+"&A="+encodeString;
        }else {
            shareUrl  = config.sharePicUrl+"?A="+encodeString;
        }

        // 尝试新浪短连接
        String longUrl = "https://api.weibo.com/2/short_url/shorten.json?url_long="+shareUrl+"&access_token=YOUR_WEIBO_ACCESS_TOKEN";

        try {
            y r = new y
                    .a_2()
                    .a()
                    .a(longUrl)
                    .b();
            new a.v().a(r).a(new a.f() {
                @Override
                public void onFailure(a.e call, IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new ShareDialog(m,context, shareUrl, "tag_appSearch",shareUrl);
                        }
                    });
                }

                @Override
                public void onResponse(a.e call, aa response) throws IOException {
                    if(response.c()){
                        String json = response.f().f();
                        SinShortUrlData sinShortUrlData = new Gson().fromJson(json, SinShortUrlData.class);
                        final String url_short = sinShortUrlData.getUrls().get(0).getUrl_short();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new ShareDialog(m, context, url_short, "tag_appSearch",shareUrl);
                            }
                        });
                    }else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new ShareDialog(m, context, shareUrl, "tag_appSearch",shareUrl);

                            }
                        });
                    }
                }
            });
        }catch (Exception e){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new ShareDialog(m,context, shareUrl, "tag_appSearch",shareUrl);

                }
            });
        }
    }



    public void shorten(final TbGoodsSearchData.ResultsBean m, final Handler  mHandler){
        String shareparams = "a="+m.getNum_iid()+"&b="+config.token+"&c="+config.androidPid+"&d="+config.channel;
        String encodeString = Base64.encodeToString(shareparams.getBytes(),Base64.NO_WRAP);

        if(config.sharePicUrl.contains("?")){
            shareUrl  = config.sharePicUrl+"&A="+encodeString;
        }else {
            shareUrl  = config.sharePicUrl+"?A="+encodeString;
        }

        // 尝试新浪短连接
        String longUrl = "https://api.weibo.com/2/short_url/shorten.json?url_long="+shareUrl+"&access_token=YOUR_WEIBO_ACCESS_TOKEN";

        try {
            y r = new y
                    .a_2()
                    .a()
                    .a(longUrl)
                    .b();
            new a.v().a(r).a(new a.f() {
                @Override
                public void onFailure(a.e call, IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new ShareDialog(m,context, shareUrl, "tag_apiSearch",shareUrl);
                        }
                    });
                }

                @Override
                public void onResponse(a.e call, aa response) throws IOException {

                    if(response.c()){
                        String json = response.f().f();
                        SinShortUrlData sinShortUrlData = new Gson().fromJson(json, SinShortUrlData.class);
                        final String url_short = sinShortUrlData.getUrls().get(0).getUrl_short();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new ShareDialog(m, context, url_short, "tag_apiSearch",shareUrl);
                            }
                        });
                    }else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new ShareDialog(m, context, shareUrl, "tag_apiSearch",shareUrl);

                            }
                        });
                    }
                }
            });
        }catch (Exception e){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new ShareDialog(m,context, shareUrl, "tag_apiSearch",shareUrl);

                }
            });
        }
    }

}
