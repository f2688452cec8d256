/*
 * Builds a share poster for one product passed in the launching intent, saves the rendered poster
 * as a JPEG and closes itself. initView reads the intent's "tag" extra to pick one of three item
 * models, fills the poster views, builds a share link into the url field and posts a task that
 * draws that link as a QR code. A Glide listener on the product image schedules finish() half a
 * second after the image arrives. The resulting onPause then renders viewShare into a bitmap and
 * saves it to external storage.
 */
package com.xk.span.zutuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.helper.QrCodeUtils;
import com.xk.span.zutuan.helper.ImageUrlUtils;
import com.xk.span.zutuan.helper.DensityUtil;
import com.xk.span.zutuan.helper.AppConfig;
import com.xk.span.zutuan.common.CopiedTextHandler;
import com.xk.span.zutuan.model.GoodsSearchData;
import com.xk.span.zutuan.model.TbGoodsSearchData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import model.Pid;

public class ShareViewActivity extends AppCompatActivity {
    protected TextView textPrice;
    protected RelativeLayout imageShareTop;
    protected ImageView imageTop;
    protected ImageView imageShareQrCode;
    protected TextView textTitle;
    protected TextView textFinalPrice;
    protected TextView quanzhi;
    protected LinearLayout linearLingquan;
    protected TextView textKouling;
    protected TextView textCount;
    protected RelativeLayout viewShare;
    protected TextView textQuanhou;
    protected ImageView imageIcon;
    /**
     * Created with the no-argument constructor during activity construction, so it posts to the
     * main thread; it runs both the QR task and the delayed finish().
     */
    private Handler mHandler = new Handler();
    /**
     * Written only by the matching tag branch in initView and read later by the posted QR task.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_share_view);
        initView();
    }

    @Override
    protected void onPause() {
        // This runs on every pause, including the one caused by the delayed finish(), so each
        // pause writes a new poster file.
        super.onPause();
        saveImageToGallery(this, convertViewToBitmap(viewShare));
    }

    /**
     * 把需要的截图先转换成Bitmap
     */
    public Bitmap convertViewToBitmap(View view) {
        // 获取windowManager中的宽和高
        WindowManager wm = this.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenHeight = DensityUtil.dpToPx(this, 350);
        // view尚未布局时使用屏幕宽度和默认高度
        int width = view.getWidth() == 0 ? dm.widthPixels : view.getWidth();
        int height = view.getHeight() == 0 ? screenHeight : view.getHeight();
        // RGB_565 has no alpha channel and uses two bytes per pixel, so transparent areas of the
        // view come out opaque.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /*
     * 保存图片到图库
     */
    public void saveImageToGallery(Context context, Bitmap bmp) {
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "shareImage");
        // mkdir creates only the last directory level; if it fails, the stream below throws
        // FileNotFoundException, which is only printed.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // A millisecond timestamp names each file, so repeated saves do not overwrite earlier
        // posters.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            // This custom broadcast carries the target path and is sent before the JPEG bytes are
            // written.
            Intent i = new Intent();
            i.setAction("com.xk.imagePath");
            i.putExtra("path", file.getPath());
            sendBroadcast(i);
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 40 trades image detail for a smaller file.
            bmp.compress(Bitmap.CompressFormat.JPEG, 40, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Toast.makeText(this, "保存推广图片失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // 最后通知图库更新
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    private void initView() {
        textPrice = (TextView) findViewById(R.id.text_price);
        imageShareTop = (RelativeLayout) findViewById(R.id.image_share_top);
        imageTop = (ImageView) findViewById(R.id.image_top);
        imageShareQrCode = (ImageView) findViewById(R.id.image_share_qrCode);
        textTitle = (TextView) findViewById(R.id.text_title);
        textFinalPrice = (TextView) findViewById(R.id.text_final_price);
        quanzhi = (TextView) findViewById(R.id.quanzhi);
        linearLingquan = (LinearLayout) findViewById(R.id.linear_lingquan);
        textKouling = (TextView) findViewById(R.id.text_kouling);
        textCount = (TextView) findViewById(R.id.text_count);
        viewShare = (RelativeLayout) findViewById(R.id.view_share);
        textQuanhou = (TextView) findViewById(R.id.text_quanhou);
        imageIcon = (ImageView) findViewById(R.id.image_icon);

        final AppConfig config = new AppConfig(this);
        // channel 0 is the only one that shows the activation-code line.
        if (config.channel == 0) {
            textKouling.setVisibility(View.VISIBLE);
        } else {
            textKouling.setVisibility(View.GONE);
        }
        // This is a fixed name in the cache directory, so each QR code overwrites the previous
        // one.
        final String filePath = CopiedTextHandler.getCacheDirPath(this) + File.separator + ".jpg";
        String tag = getIntent().getStringExtra("tag");

        // 商品图片加载完成后延迟关闭页面
        RequestListener listener =
                new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure itself; on failure no
                        // finish() is scheduled, so the page stays open.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // The 500ms delay gives the view time to draw the loaded image before
                        // finish() triggers the snapshot in onPause.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 500);
                        // Returning false lets Glide still set the drawable into imageTop.
                        return false;
                    }
                };
        if (tag.equals("tag_goods")) {
            final Pid.ItemModel item = (Pid.ItemModel) getIntent().getSerializableExtra("item");
            if (item == null) {
                // Returning here also skips posting the QR task.
                return;
            }
            String formatImageUrl = ImageUrlUtils.formatImageUrl(item.getPic());
            Glide.with(this).load(formatImageUrl).listener(listener).into(imageTop);
            if (item.getIsTmall() == 1) {
                imageIcon.setImageResource(R.drawable.share_tianmao);
            } else {
                imageIcon.setImageResource(R.drawable.share_taobao);
            }
            textTitle.setText(item.getShowTitle());
            // Prices and coupon amounts are in cents: showPrice 2990 minus quanAmount 500 is shown
            // as 24.9.
            textPrice.setText("" + ((item.getShowPrice() - item.getQuanAmount()) / 100.0));
            // The "after coupon" label and net price appear only when the coupon threshold does
            // not exceed getEHYPrice() and the net price is not negative. Otherwise the coupon
            // rule is shown as text.
            if (item.getQuanStarFee() <= item.getEHYPrice() && item.getShowPrice() - item.getQuanAmount() >= 0) {
                textQuanhou.setVisibility(View.VISIBLE);
                textFinalPrice.setText("" + ((item.getShowPrice() - item.getQuanAmount()) / 100.0));
            } else {
                textFinalPrice.setTextSize(24f);
                textQuanhou.setVisibility(View.GONE);
                // Integer division drops the cents: quanStarFee 3000 and quanAmount 500 give
                // "满30减5", and 2550 gives 25.
                textFinalPrice.setText("满" + item.getQuanStarFee() / 100 + "减" + item.getQuanAmount() / 100);
            }
            quanzhi.setText("减" + item.getQuanAmount() / 100);
            textKouling.setText("激活码:" + config.kouling);
            textCount.setText(item.getSealCount() + "已抢购");
            // Holds the item id, user token, Android pid and channel; NO_WRAP keeps the Base64
            // result on one line so it can sit in a query string.
            String subString = "a=" + item.getItemId() + "&b=" + config.token + "&c=" + config.androidPid + "&d=" + config.channel;
            String encode = Base64.encodeToString(subString.getBytes(), Base64.NO_WRAP);
            // The parameter is joined with & if sharePicUrl already has a query string, and with ?
            // otherwise.
            if (config.sharePicUrl.contains("?")) {
                // For example, a base that already ends in "?x=1" becomes "?x=1&A=<encoded>".
                url = config.sharePicUrl + "&A=" + encode;
            } else {
                url = config.sharePicUrl + "?A=" + encode;
            }

        } else if (tag.equals("tag_appSearch")) {
            GoodsSearchData.ResultBean.ItemsBean item = (GoodsSearchData.ResultBean.ItemsBean) getIntent().getSerializableExtra("item");
            if (item == null) {
                return;
            }
            // Unlike the tag_goods branch, the picture URL is loaded as received, and prices are
            // shown as stored, with no cents conversion.
            Glide.with(this).load(item.getPic()).listener(listener).into(imageTop);
            if (item.getIsTmall() == 1) {
                imageIcon.setImageResource(R.drawable.share_tianmao);
            } else {
                imageIcon.setImageResource(R.drawable.share_taobao);
            }
            textTitle.setText(item.getTitle());
            textPrice.setText("" + item.getPrice());
            textFinalPrice.setText("" + item.getPrice());
            quanzhi.setText("减" + item.getQuanMoney());
            textKouling.setText("激活码:" + config.kouling);
            textCount.setText(item.getSealCount() + "已抢购");
            // Same link scheme as tag_goods, keyed by getNid().
            String subString = "a=" + item.getNid() + "&b=" + config.token + "&c=" + config.androidPid + "&d=" + config.channel;
            String encode = Base64.encodeToString(subString.getBytes(), Base64.NO_WRAP);
            if (config.sharePicUrl.contains("?")) {
                url = config.sharePicUrl + "&A=" + encode;
            } else {
                url = config.sharePicUrl + "?A=" + encode;
            }

        } else if (tag.equals("tag_apiSearch")) {
            final TbGoodsSearchData.ResultsBean item = (TbGoodsSearchData.ResultsBean) getIntent().getSerializableExtra("item");
            if (item == null) {
                return;
            }
            Glide.with(this).load(item.getPict_url()).listener(listener).into(imageTop);
            if (item.getUser_type() == 1) {
                imageIcon.setImageResource(R.drawable.share_tianmao);
            } else {
                imageIcon.setImageResource(R.drawable.share_taobao);
            }
            textTitle.setText(item.getTitle());
            String coupon_info = item.getCoupon_info();
            // Expects text like "满30元减5元": zhe is "30" (index 1 up to the first 元), jian is "5"
            // (after 减 up to the last 元). None, or text of another shape, counts as no coupon.
            boolean hasCoupon = coupon_info != null && coupon_info.matches("满\\d+(\\.\\d+)?元减\\d+(\\.\\d+)?元");
            String zhe = hasCoupon ? coupon_info.substring(1, coupon_info.indexOf("元")) : "";
            String jian = hasCoupon ? coupon_info.substring(coupon_info.indexOf("减") + 1, coupon_info.lastIndexOf("元")) : "0";
            // Example: final price "30.00" with coupon "满30元减5元" gives jian "5" and a price of 25,
            // shown as "25.00". Without a matching coupon, jian is "0" and the price is unchanged.
            double price = Double.parseDouble(item.getZk_final_price()) - Double.parseDouble(jian);
            String priceStr = String.format("%.2f", price);
            textPrice.setText(priceStr);
            textFinalPrice.setText(priceStr);
            // quanzhi shows the coupon amount as parsed text, for example "减5", or "减0" when there
            // is no coupon.
            quanzhi.setText("减" + jian);
            textKouling.setText("激活码:" + config.kouling);
            textCount.setText(item.getVolume() + "已抢购");
            // Same link scheme as the other branches, keyed by getNum_iid().
            String subString = "a=" + item.getNum_iid() + "&b=" + config.token + "&c=" + config.androidPid + "&d=" + config.channel;
            String encode = Base64.encodeToString(subString.getBytes(), Base64.NO_WRAP);
            if (config.sharePicUrl.contains("?")) {
                url = config.sharePicUrl + "&A=" + encode;
            } else {
                url = config.sharePicUrl + "?A=" + encode;
            }
        }
        // Posting defers the QR work until after onCreate returns on the main thread; by then url
        // holds whatever the matching branch set.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The QR code is a 125dp square.
                int height = DensityUtil.dpToPx(ShareViewActivity.this, 125);
                // The code is written to filePath and decoded back into a bitmap for
                // imageShareQrCode.
                QrCodeUtils.saveQrCode(url, height, height, null, filePath);
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                imageShareQrCode.setImageBitmap(bitmap);
            }
        });

    }
}
