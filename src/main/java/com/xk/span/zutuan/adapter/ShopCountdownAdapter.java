/*
 * Binds the products held by ItemBaseAdapter to rows in item_recy_shopinfor (mode 0) or
 * item_linear_shopingor (any other mode). Each row gets its title, coupon value, sold count, price
 * or full-reduction text, shop type, tag icons and picture. In mode 1 with activeFlag equal to
 * activeCode, rows whose coupon has not ended also show the time left until the coupon end time,
 * measured from the serverTime string. advanceServerTime moves that string forward one second
 * while hasFutureEndTime finds a coupon still running, so a caller that advances and rebinds sees
 * the countdown shrink. Set the mode before rows are created, and set the server time, active flag
 * and context before rows are bound, since binding reads all four.
 */
package com.xk.span.zutuan.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.helper.CountdownHelper;
import com.xk.span.zutuan.helper.DensityUtil;
import com.xk.span.zutuan.helper.ItemCouponTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import model.Pid;

public class ShopCountdownAdapter extends ItemBaseAdapter {

    public final int activeCode = 885679;
    private final String datePattern = "yyyy-MM-dd HH:mm:ss";
    private int mode = 0;
    private int activeFlag = 0;//倒计时仅在等于activeCode时显示
    /**
     * This default does not match datePattern, so parsing fails until setServerTime supplies a
     * full timestamp. Until then no countdown text is computed, and hasFutureEndTime returns
     * false.
     */
    private String serverTime = "2017";
    private long serverTimeMillis = 111000000L;
    Context context;
    /**
     * Holds the row view inflated most recently; each onCreateItemHolder call overwrites it.
     */
    public View currentView;
    /**
     * Every bind overwrites this, so it holds the formatted show price of the last bound row only.
     */
    public String priceText;

    public void setContext(Context context) {
        this.context=context;
    }
    public void setServerTime(String time){
        this.serverTime = time;
    }

    public void setActiveFlag(int activeFlag) {
        this.activeFlag = activeFlag;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {

        if (mode == 0) {
            currentView = View.inflate(parent.getContext(), R.layout.item_recy_shopinfor, null);
        } else {
            currentView = View.inflate(parent.getContext(), R.layout.item_linear_shopingor, null);
        }
        return new ItemViewHolder(currentView);
    }

    @Override
    public void onBindItemHolder(RecyclerView.ViewHolder holder, int position, Object data) {
        if (holder instanceof ItemViewHolder) {
            final Pid.ItemModel item = (Pid.ItemModel) data;
            ((ItemViewHolder) holder).title.setText(item.getShowTitle());

            // The price shows as a whole number unless the remainder after dividing by 100 is 10
            // or more. For example, 1000 gives "10", and 1005 also gives "10" because 10.05 + 0.9
            // truncates to 10, while 1050 gives "10.5" because 11.4 truncates to 11.
            if(item.getShowPrice()/100 == (int)(item.getShowPrice()/100.0+0.9)){
                priceText=""+item.getShowPrice()/100;
            }else{
                priceText=""+item.getShowPrice()/100.0;
            }

            ((ItemViewHolder) holder).couponValue.setText("减" + item.getQuanAmount() / 100);//设置券值
            String wholeCount = item.getSealCount() + "人已买";
            ((ItemViewHolder) holder).soldCount.setText(wholeCount);
            // The after-coupon price is shown only when QuanStarFee does not exceed EHYPrice and
            // subtracting the coupon leaves zero or more. Otherwise priceLayout is hidden and a
            // full-reduction text is shown; for example, QuanStarFee 5000 and QuanAmount 1000 give
            // "满50减10".
            if(item.getQuanStarFee()<=item.getEHYPrice()&& item.getShowPrice()-item.getQuanAmount()>=0){
                ((ItemViewHolder) holder).priceLayout.setVisibility(View.VISIBLE);
                ((ItemViewHolder) holder).fullReduction.setVisibility(View.GONE);
                //方便显示0.5元
                if((item.getShowPrice()-item.getQuanAmount())/100 == (int)((item.getShowPrice()-item.getQuanAmount())/100.0+0.9)){
                    ((ItemViewHolder) holder).price.setText(""+(item.getShowPrice()-item.getQuanAmount())/100);
                }else{
                    ((ItemViewHolder) holder).price.setText(""+(item.getShowPrice()-item.getQuanAmount())/100.0);
                }
            }else{
                ((ItemViewHolder) holder).priceLayout.setVisibility(View.GONE);
                ((ItemViewHolder) holder).fullReduction.setVisibility(View.VISIBLE);
                ((ItemViewHolder) holder).fullReduction.setText("满"+item.getQuanStarFee()/100+"减"+item.getQuanAmount()/100);
            }

            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
            if (mode == 1) {
                // Each branch sets the title's max lines and endTime's visibility, because holders
                // are recycled between items with and without a running coupon.
                if (activeFlag == activeCode) {//取serverTime---》取结束时间
                    ((ItemViewHolder) holder).title.setMaxLines(1);
                    ((ItemViewHolder) holder).endTime.setVisibility(View.VISIBLE);
                    try {
                        Date serverDate = sdf.parse(serverTime);
                        Date quanDate = sdf.parse(item.getQuanEndTime());
                        long diffMillis = quanDate.getTime() - serverDate.getTime();
                        if (diffMillis > 0) {
                            // Whole days are dropped and the fields are not zero-padded. A
                            // difference of 90,061,000 ms (one day, 1 h, 1 min, 1 s) shows
                            // "1:1:1".
                            long hour = diffMillis % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
                            long minute = diffMillis % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) / (1000 * 60);
                            long second = diffMillis % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) % (1000 * 60) / 1000;
                            String diff = hour + ":" + minute + ":" + second;
                            ((ItemViewHolder) holder).endTime.setText("还剩 " + diff + " 结束");
                            new CountdownHelper().highlightMiddle(context, ((ItemViewHolder) holder).endTime.getText().toString(), ((ItemViewHolder) holder).endTime);
                        } else {
                            ((ItemViewHolder) holder).title.setMaxLines(2);
                            ((ItemViewHolder) holder).endTime.setVisibility(View.GONE);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    ((ItemViewHolder) holder).title.setMaxLines(2);
                    ((ItemViewHolder) holder).endTime.setVisibility(View.GONE);
                }
            }

            int isPinPai = item.getIsPinPai();
            int isTmall = item.getIsTmall();
            int isBaoKuan = item.getIsBaoKuan();
            int isGYD=item.getIsGYD();
            int isJHS = item.getIsJHS();
            if (isTmall == 1) {
                ((ItemViewHolder) holder).shopType.setText("天猫");
            } else {
                ((ItemViewHolder) holder).shopType.setText("淘宝");
            }

            ((ItemViewHolder) holder).tagContainer.removeAllViews();//清除后添加多个商铺标签
            // tagContainer was emptied just before this, so a recycled row keeps no icons from its
            // previous item. Icons are added in the order JHS, PinPai, BaoKuan, which sets their
            // order in the container; each is 30 dp square in mode 0 and 25 dp otherwise.
            if (isJHS == 1) {
                ImageView image = new ImageView(((ItemViewHolder) holder).tagContainer.getContext());
                if (mode == 0) {
                    int width = DensityUtil.dpToPx(image.getContext(), 30);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, width);
                    image.setLayoutParams(params);
                } else {
                    int width = DensityUtil.dpToPx(image.getContext(), 25);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, width);
                    image.setLayoutParams(params);
                }
                image.setImageResource(R.drawable.icon_ju);
                ((ItemViewHolder) holder).tagContainer.addView(image);
            }
            if (isPinPai == 1) {
                ImageView image = new ImageView(((ItemViewHolder) holder).tagContainer.getContext());
                if (mode == 0) {
                    int width = DensityUtil.dpToPx(image.getContext(), 30);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, width);
                    image.setLayoutParams(params);
                } else {
                    int width = DensityUtil.dpToPx(image.getContext(), 25);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, width);
                    image.setLayoutParams(params);
                }
                image.setImageResource(R.drawable.pinpai);
                ((ItemViewHolder) holder).tagContainer.addView(image);
            }
            if (isBaoKuan == 1) {
                ImageView image = new ImageView(((ItemViewHolder) holder).tagContainer.getContext());
                if (mode == 0) {
                    int width = DensityUtil.dpToPx(image.getContext(), 30);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, width);
                    image.setLayoutParams(params);
                } else {
                    int width = DensityUtil.dpToPx(image.getContext(), 25);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, width);
                    image.setLayoutParams(params);
                }
                image.setImageResource(R.drawable.baokuan);
                ((ItemViewHolder) holder).tagContainer.addView(image);
            }
            ((ItemViewHolder) holder).gydContainer.removeAllViews();
            // The GYD icon goes into its own container, emptied just above, and is larger: 56 dp
            // square in mode 0 and 40 dp otherwise.
            if(isGYD==1){
                ImageView image = new ImageView(((ItemViewHolder) holder).tagContainer.getContext());
                if (mode == 0) {
                    int width = DensityUtil.dpToPx(image.getContext(), 56);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, width);
                    image.setLayoutParams(params);
                } else {
                    int width = DensityUtil.dpToPx(image.getContext(), 40);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, width);
                    image.setLayoutParams(params);
                }
                image.setImageResource(R.drawable.image_gyd);
                ((ItemViewHolder) holder).gydContainer.addView(image);
            }

            String url=item.getPic();
            Glide.with(((ItemViewHolder) holder).picture.getContext())
                    .load(url)
                    .placeholder(R.drawable.pic_loading)
                    .into(((ItemViewHolder) holder).picture);
            ((ItemViewHolder) holder).shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each bind replaces the share listener, so a click uses the item bound last,
                    // and ItemCouponTask is given refreshHandler to report back to.
                    new ItemCouponTask(context).shorten(item, refreshHandler);
                }
            });
        }
    }
    /**
     * Does nothing unless hasFutureEndTime is true. Otherwise it adds 1000 ms to serverTime and
     * writes the result back in datePattern, so a time of 12:00:59 becomes 12:01:00. A parse
     * failure is swallowed and leaves serverTime unchanged.
     */
    public void advanceServerTime(){
        try {
            if (hasFutureEndTime()) {
                SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                Date date = sdf.parse(serverTime);
                date.setTime(date.getTime() + 1000);
                serverTime = sdf.format(date);
            }

        } catch (ParseException e) {
        }
    }
    /**
     * The no-argument Handler constructor ties this handler to the Looper of the thread that
     * constructs the adapter. It reads the "shortUrl" string and the "data" item from the message
     * bundle, and it logs the URL under "tag_h".
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String url = msg.getData().getString("shortUrl");
            Log.d("tag_h",""+url);
            Pid.ItemModel item = (Pid.ItemModel) msg.getData().getSerializable("data");
        }
    };

    /**
     * Returns true at the first item in dataList whose coupon end time is strictly later than
     * serverTime. It returns false outside mode 1 with activeFlag equal to activeCode, for a null
     * or empty list, when no end time is later, and on any ParseException, even if a later item
     * would have qualified.
     */
    public boolean hasFutureEndTime(){
        try {
            if (mode == 1 && activeFlag == activeCode && dataList != null && dataList.size() > 0) {
                for (Object data : dataList) {
                    String endTimeString = ((Pid.ItemModel) data).getQuanEndTime();
                    SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                    Date endDate = sdf.parse(endTimeString);
                    Date serverDate = sdf.parse(serverTime);
                    if (endDate.compareTo(serverDate) > 0) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
    }
}
