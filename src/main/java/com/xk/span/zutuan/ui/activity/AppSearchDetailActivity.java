/*
 * Shows one searched goods item passed in the launching intent and, when the expand row is tapped,
 * loads its description images into a WebView below the header. The first expand calls firstUrl,
 * which asks a JSON endpoint for the image list. If that list is empty or the call fails, it falls
 * back to secondUrl, which fetches the item page, cuts a description URL out of the raw text,
 * fetches that page and injects its img tags. The isAnima and isShow flags decide whether a tap
 * expands, collapses or only reshows content that is already loaded. mHandler runs work on the UI
 * thread and also receives the share result.
 */
package com.xk.span.zutuan.ui.activity;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.xk.span.zutuan.BaseActivity;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.helper.AppConfig;
import com.xk.span.zutuan.helper.CountdownHelper;
import com.xk.span.zutuan.helper.ItemClickHandler;
import com.xk.span.zutuan.helper.ItemCouponTask;
import com.xk.span.zutuan.helper.JumpRouter;
import com.xk.span.zutuan.helper.Logger;
import com.xk.span.zutuan.helper.HttpCallback;
import com.xk.span.zutuan.helper.net.NetworkChecker;
import com.xk.span.zutuan.model.GoodsDetailData;
import com.xk.span.zutuan.model.GoodsSearchData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.yx.android.httpframework.AsyncHttpClient;
import org.yx.android.httpframework.AsyncHttpResponseHandler;

public class AppSearchDetailActivity extends BaseActivity {
    /**
     * Item-page prefixes used by secondUrl; the item id is appended, and the second form also gets
     * ".htm?" after the id.
     */
    private static String BASE_TM_URL = "https://detail.m.tmall.com/item.htm?id=";
    private static String BASE_TAO_URL = "https://world.taobao.com/item/";

    private ImageView iv_goods, btn_back, btn_share, image_expand;
    private TextView tv_title, tv_reason, tv_price, tv_old_price, tv_sell, red_quan;
    private Button btn;
    /**
     * True means the next tap on the expand row expands. It turns false once description content
     * has arrived or the WebView has been reshown, and endAnima sets it back to true.
     */
    private boolean isAnima = true;
    /**
     * True until the first collapse. While it is true, expanding fetches the description;
     * afterwards, expanding only makes the already loaded WebView visible again.
     */
    private boolean isShow = true;

    protected ScrollView mSc;
    protected LinearLayout mLlScroll;
    protected WebView webview;

    /**
     * Read from the intent extra "item" in initView. When it is null the header stays empty, the
     * back and share listeners are not set, and both fetch methods do nothing.
     */
    public GoodsSearchData.ResultBean.ItemsBean item;
    private AppConfig config;
    private RelativeLayout mRlExpand;
    private String mTwoTickUrl;
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so posted
     * runnables run on the UI thread. Messages must carry the serializable item under "data" and a
     * string under "url"; both are handed to a new ItemClickHandler tagged "tag_appSearch".
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GoodsSearchData.ResultBean.ItemsBean item = (GoodsSearchData.ResultBean.ItemsBean) msg.getData().
                    getSerializable("data");
            String mTwoTickUrl = msg.getData().getString("url");
            new ItemClickHandler(AppSearchDetailActivity.this, item, mTwoTickUrl, "tag_appSearch");
        }
    };
    private String url;
    /**
     * Set by secondUrl just before its request, and read in the response callback to choose which
     * key to search for in the page text.
     */
    private boolean isTM = true;

    /**
     * Leaves the bundle empty and does not call the base implementation, so no state is written
     * for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initView looks up every view by id.
        super.setContentView(R.layout.activity_goods_detail);
        initView();
    }

    /**
     * Walks the given text as an XML pull stream until END_DOCUMENT, reading each start tag's name
     * and its "name" attribute. Only the JavaScript bridge method showSource calls it. A parse or
     * read error is printed and ends the walk early, and the finally block closes the stream on
     * every path.
     */
    public void handleCode(String code) {

        InputStream inStream = new ByteArrayInputStream(code.getBytes());
        XmlPullParser xmlParser;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory
                    .newInstance();
            xmlParser = pullParserFactory.newPullParser();

            xmlParser.setInput(inStream, "utf-8");
            // 获取解析事件码
            int evtType = xmlParser.getEventType();
            while (evtType != XmlPullParser.END_DOCUMENT) {
                String tagName;
                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        tagName = xmlParser.getName();
                        String nameValue = xmlParser.getAttributeValue(null, "name");
                        break;
                }
                evtType = xmlParser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fallback path for the description. The item's tmall flag picks the page URL. In the success
     * callback, the matching key is found in the raw text and the value after it is taken as a
     * protocol-relative URL. That URL is fetched with an "https:" prefix, and everything from the
     * first img tag onward is loaded into the WebView. When the key or the img tag is missing,
     * nothing is shown.
     */
    private void secondUrl(GoodsSearchData.ResultBean.ItemsBean item, String id) {
        if (item != null) {
            String url;
            if (item.getIsTmall() == 1) {
                isTM = true;
                url = BASE_TM_URL + id;
            } else {
                isTM = false;
                url = BASE_TAO_URL + id + ".htm?";
            }
            AsyncHttpClient.getInstance().get(this, url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Any successful page response marks content as arrived, so the next tap
                    // collapses even if no images end up being shown.
                    isAnima = false;
                    if (isTM) {
                        Logger.log("response", new String(responseBody));
                        String data = new String(responseBody);
                        // The URL value starts 15 characters after the start of the 12-letter key,
                        // and the request takes the text up to two characters before the first
                        // following comma.
                        int x = data.indexOf("httpsDescUrl");
                        Logger.log("x=====", "======" + x);
                        if (x >= 0) {
                            String urlData = data.substring(x);
                            Logger.log("subs", "" + urlData);
                            int y = urlData.indexOf(",");
                            Logger.log("y===", "y=====" + y);
                            Logger.log("urldata", urlData.substring(15, y - 1));
                            AsyncHttpClient.getInstance().get(AppSearchDetailActivity.this, "https:" + urlData.substring(15, y - 2), new AsyncHttpResponseHandler
                                    () {


                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String data = new String(responseBody);
                                    int x = data.indexOf("<img");
                                    if (x >= 0) {
                                        Logger.log("subs", "" + data.substring(x));
                                        // Each img tag gets an inline style that stretches it to
                                        // the full width with proportional height. The leading
                                        // "<p>" wraps the cut-off fragment.
                                        String url = data.substring(x).replaceAll("<img", "<img " +
                                                "style='min-width:100%;height:auto;'");
                                        webview.loadDataWithBaseURL(null, "<p>" + url, "text/html", "utf-8", null);
                                    }


                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    super.onFailure(statusCode, headers, responseBody, error);
                                }
                            });


                        }
                    } else {
                        Logger.log("response", new String(responseBody));
                        String data = new String(responseBody);
                        int x = data.indexOf("descUrl");
                        Logger.log("x=====", "======" + x);
                        if (x >= 0) {
                            String urlData = data.substring(x);
                            Logger.log("subs", "" + urlData);
                            int y = urlData.indexOf(",");
                            Logger.log("y===", "y=====" + y);
                            String descUrl = urlData.substring(10, y - 1);
                            Logger.log("urldata", descUrl);
                            AsyncHttpResponseHandler response = new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String data = new String(responseBody);
                                    int x = data.indexOf("<img");
                                    if (x >= 0) {
                                        Logger.log("subs", "" + data.substring(x));
                                        String url = data.substring(x).replaceAll("<img", "<img " +
                                                "style='min-width:100%;height:auto;'");
                                        // This page is loaded as GBK, matching the charset set on
                                        // its response handler below. The tmall branch loads as
                                        // utf-8.
                                        webview.loadDataWithBaseURL(null, "<p>" + url, "text/html", "GBK", null);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable
                                        error) {
                                    super.onFailure(statusCode, headers, responseBody, error);
                                }
                            };
                            response.setCharset("GBK");
                            Logger.log("charset", response.getCharset());
                            AsyncHttpClient.getInstance().get(AppSearchDetailActivity.this, "https:" + descUrl, response);
                        }
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                }
            });
        }
    }

    /**
     * Turns the arrow to 90 degrees over 500 ms. On the first expansion it starts the fetch and
     * scrolls 200 px down after 600 ms, once the rotation is over; isAnima stays true until a
     * response lands, so a second tap before then starts another fetch. Later expansions reshow
     * the WebView, scroll at once and mark isAnima false immediately.
     */
    private void startAnima() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(image_expand, "rotation", 0f, 90f);
        animator.setDuration(500);
        animator.start();
        if (isShow) {
            firstUrl();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSc.smoothScrollTo(0, 200);
                }
            }, 600);
        } else {
            webview.setVisibility(View.VISIBLE);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSc.smoothScrollTo(0, 200);
                }
            });
            isAnima = false;
        }
    }

    /**
     * Primary description fetch, run only when the network check passes; otherwise a toast is
     * shown. A new OkHttpClient is built per call. Its callbacks run off the UI thread, so WebView
     * loads and the fallback to secondUrl are posted to the main thread.
     */
    private void firstUrl() {
        if (item != null) {
            String url = "http://hws.m.taobao.com/cache/mtop.wdetail.getItemDescx/4.1/?&data={item_num_id:" + item
                    .getNid() + "}";
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().get().url(url).build();

            if (NetworkChecker.isNetworkAvailable(this)) {
                client.newCall(request).enqueue(new HttpCallback() {
                    // Collects the generated img tags across the loop. For images a.jpg and b.jpg
                    // it becomes two full-width img tags with src="a.jpg" and src="b.jpg", loaded
                    // together as one HTML page.
                    String data = "";
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        super.onResponse(call, response);
                        isAnima = false;
                        // string() reads the whole body once; the text is then mapped onto
                        // GoodsDetailData to get the image list.
                        String json = response.body().string();
                        Gson gson = new Gson();
                        GoodsDetailData detailData = gson.fromJson(json, GoodsDetailData.class);
                        List<String> imgs = detailData.getData().getImages();
                        if (imgs.size() == 0) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    secondUrl(item, item.getNid() + "");
                                }
                            });
                        } else {
                            for (String img : imgs) {
                                // Each image URL is HTML-escaped and quoted before it goes into
                                // the src attribute, so quotes or angle brackets in it cannot
                                // break the tag.
                                img = "\"" + TextUtils.htmlEncode(img) + "\"";
                                data += "<img style='min-width:100%;height:auto;' align=\"absmiddle\" src=" + img +
                                        ">";
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webview.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                                }
                            });
                        }


                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        super.onFailure(call, e);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                secondUrl(item, item.getNid() + "");
                            }
                        });
                    }


                });

            } else {
                Toast.makeText(this, "网络不给力，请检查网络", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Animating rotation from 0 to 0 puts the arrow straight back at 0. Hiding the WebView keeps
     * its loaded content. isShow becomes false, so the next expand only reshows the content
     * instead of fetching again.
     */
    private void endAnima() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(image_expand, "rotation", 0f, 0f);
        animator.setDuration(500);
        animator.start();
        webview.setVisibility(View.GONE);
        isAnima = true;
        isShow = false;
    }

    private void initView() {
        webview = (WebView) findViewById(R.id.webview);
        iv_goods = (ImageView) findViewById(R.id.iv_goods);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_reason = (TextView) findViewById(R.id.tv_reason);
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_old_price = (TextView) findViewById(R.id.tv_old_price);
        red_quan = (TextView) findViewById(R.id.red_quan);
        tv_sell = (TextView) findViewById(R.id.tv_sell);
        image_expand = (ImageView) findViewById(R.id.image_expand);
        mRlExpand = (RelativeLayout) findViewById(R.id.rl_expand);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_share = (ImageView) findViewById(R.id.btn_share);
        mSc = (ScrollView) findViewById(R.id.sc);
        mLlScroll = (LinearLayout) findViewById(R.id.ll_scroll);
        btn = (Button) findViewById(R.id.btn);
        // JavaScript is enabled and the "local_obj" bridge is exposed, so page scripts can call
        // showSource. gb2312 is the fallback encoding for pages that do not declare one.
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        //调整图片至适合webview的大小
        webSettings.setUseWideViewPort(true);
        // 缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        //设置webView内容布局方式：正常
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("gb2312");
        webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        config = new AppConfig(this);
        item = (GoodsSearchData.ResultBean.ItemsBean) getIntent().getSerializableExtra("item");

        // One row toggles both ways, and isAnima decides the direction of each tap.
        mRlExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAnima) {
                    startAnima();
                } else {
                    endAnima();
                }
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkChecker.isNetworkAvailable(AppSearchDetailActivity.this)) {
                    // Both jump routes need the network check to pass. isAutoJump 0 opens the
                    // search detail, and any other value requests the item plan.
                    if (config.isAutoJump == 0) {
                        new JumpRouter(AppSearchDetailActivity.this).openEdetailSearch(AppSearchDetailActivity
                                .this, item);
                    } else {
                        JumpRouter router = new JumpRouter(AppSearchDetailActivity.this);
                        router.requestItemPlanSearch(AppSearchDetailActivity.this, item);
                    }
                } else {
                    Toast.makeText(AppSearchDetailActivity.this, "网络不给力,请检查网络", Toast.LENGTH_SHORT).show();
                }

            }
        });

        if (item != null) {
            Logger.log("item", item.toString());
            // 分辨率
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Makes the main image a square as wide as the screen; a 1080 px wide display gives a
            // 1080 by 1080 image.
            int width = wm.getDefaultDisplay().getWidth();
            ViewGroup.LayoutParams params = iv_goods.getLayoutParams();
            params.width = width;
            params.height = width;
            iv_goods.setLayoutParams(params);

            if (!TextUtils.isEmpty(item.getPic())) {
                Glide.with(this).load(item.getPic()).placeholder(R.drawable.pic_loading).into(iv_goods);
            }

            // Rebuilds the title from its bytes using the default charset on both sides.
            tv_title.setText(new String(item.getTitle().getBytes()));
            tv_old_price.setText("¥" + item.getSKUPrice());
            // setFlags replaces all paint flags with strike-through plus anti-aliasing, so the old
            // price is drawn crossed out.
            tv_old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            tv_price.setText(item.getPrice() + "");
            red_quan.setText(item.getQuanMoney() + "元");
            tv_reason.setText("推荐理由:" + item.getRecommend() + "  ");
            // The copy link is added only for a non-empty recommendation, using the label text
            // already set above it.
            if (!item.getRecommend().isEmpty()) {
                String text = tv_reason.getText().toString();
                new CountdownHelper().appendCopyLink(this, text, item.getRecommend(), tv_reason);
            }
            // The count is put into the sell_red string resource, and Html.fromHtml applies any
            // markup in that resource.
            tv_sell.setText(Html.fromHtml("销量：" + String.format(getString(R.string.sell_red), item.getSealCount() +
                    "")));

            //返回
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            //分享
            btn_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks ItemCouponTask to shorten the item's link. The result comes back
                    // through mHandler, whose handleMessage expects "data" and "url".
                    new ItemCouponTask(AppSearchDetailActivity.this).shorten(item, mHandler);

                }
            });
        }
    }

    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            Log.d("HTML", html);
            handleCode(html);
        }
    }

}
