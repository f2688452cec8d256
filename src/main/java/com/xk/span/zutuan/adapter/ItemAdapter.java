/*
 * Shows product items in a RecyclerView as grid or linear rows chosen by layoutMode, followed by
 * one footer row whose "no more" text follows footerState. Binding divides the item's amounts by
 * 100 for price text, shows an opening badge or a closed badge by comparing the item's sale times
 * with referenceTime, and adds icon views for the item's flags before Glide loads its picture. A
 * row click passes the item kept in the row's tag to OnItemClickListener. The share button hands
 * the item and itemClickHandler to ItemCouponTask.shorten. setContext has to come before binding,
 * since recommendation text and share clicks read context.
 */
package com.xk.span.zutuan.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.helper.DensityUtil;
import com.xk.span.zutuan.helper.ItemClickHandler;
import com.xk.span.zutuan.helper.ItemCouponTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import model.Pid;

public class ItemAdapter extends RecyclerView.Adapter implements View.OnClickListener{
    /**
     * Receives the clicked row view and the item that onBindViewHolder stored in its tag.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Pid.ItemModel data);
    }
    Context context;
    /**
     * Compared with "qianggou" only when layoutMode is 1. A null value would make that equals call
     * throw, and the empty default hides the recommendation.
     */
    private String tabType = "";
    /**
     * Must be a full "yyyy-MM-dd HH:mm:ss" timestamp. With this default, the parse in
     * onBindViewHolder throws, and the open and close layouts are hidden.
     */
    private String referenceTime = "2017";

    /**
     * Does not notify, so rows already bound keep their badges until they are bound again.
     */
    public void setReferenceTime(String referenceTime) {
        this.referenceTime = referenceTime;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public void setContext(Context context) {
        this.context = context;
    }
    /**
     * Created with the default constructor, so it runs on the looper of the thread that builds the
     * adapter. Its message bundle carries the item under "data" and a "url", which go to a new
     * ItemClickHandler tagged "tag_goods".
     */
    public Handler itemClickHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Pid.ItemModel item = (Pid.ItemModel)msg.getData().getSerializable("data");
            String url = msg.getData().getString("url");
            new ItemClickHandler(context, item, url, "tag_goods");
        }
    };
    /**
     * While null, row clicks do nothing.
     */
    private OnItemClickListener listener = null;
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(v, (Pid.ItemModel) v.getTag());
        }
    }

    /**
     * 0 inflates the item_recy_shopinfor layout with 30dp tag icons, and any other value inflates
     * the item_linear_shopingor layout with 25dp icons. Changing it notifies, and because the view
     * type changes with it, RecyclerView inflates new holders.
     */
    private int layoutMode = 0;
    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
        this.notifyDataSetChanged();
    }

    /**
     * Adapter position i shows items.get(i) for every position except the last, which is the
     * footer.
     */
    List<Pid.ItemModel> items = new ArrayList<>();

    /**
     * Appends without removing duplicates and rebinds the whole list.
     */
    public void addItems(List<Pid.ItemModel> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    /**
     * Notifies, so a list laid out before the next page arrives shows no rows.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer (type 1). getItemCount adds one to the data size, so
        // every position before it is a real item: type 0 in grid mode, 2 in linear mode, so that
        // holders of the other mode are not reused after setLayoutMode.
        if ((position+1) == this.getItemCount()) return 1;
        return layoutMode == 0 ? 0 : 2;
    }
    /**
     * 0 hides the no_more text and 1 shows it; any other value leaves it as it was. The setter
     * does not notify, so the footer changes when it is next bound, for example after addItems.
     */
    int footerState = 0;
    public void setFooterState(int state) {
        this.footerState = state;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Type 0 gets the grid layout and type 2 the linear one. Both use ItemViewHolder with this
        // adapter as click listener, while the footer gets neither.
        if (viewType != 1) {
            if (viewType == 0) {
                View view = View.inflate(parent.getContext(), R.layout.item_recy_shopinfor, null);
                viewHolder = new ItemViewHolder(view);
                view.setOnClickListener(this);
            } else {
                View view = View.inflate(parent.getContext(), R.layout.item_linear_shopingor, null);
                viewHolder = new ItemViewHolder(view);
                view.setOnClickListener(this);
            }
        } else {
            View view = View.inflate(parent.getContext(), R.layout.footer_comm, null);
            viewHolder = new FooterViewHolder(view);
        }
        return viewHolder;
    }

    public String priceText;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            final Pid.ItemModel item = items.get(position);
            ((ItemViewHolder)holder).title.setText(item.getShowTitle());
            if (item.getShowPrice() / 100 == (int)(item.getShowPrice() / 100.0 + 0.9)) {
                priceText = (item.getShowPrice() / 100) + "";
            } else {
                priceText = (item.getShowPrice() / 100.0) + "";
            }
            ((ItemViewHolder)holder).couponValue.setText("减" + item.getQuanAmount()/100);
            ((ItemViewHolder)holder).soldCount.setText(item.getSealCount() + "人已买");
            // The full-reduction text replaces the price when the coupon threshold is above
            // getEHYPrice() or the coupon exceeds the shown price. Otherwise the discounted amount
            // prints as a whole number when its fraction is under 0.1. Example: 2990 minus 1000 is
            // 1990, and 1990/100 is 19 while (int)(19.9 + 0.9) is 20, so "19.9" prints. 2000 gives
            // 20 both ways and prints "20".
            if (item.getQuanStarFee() > item.getEHYPrice() || (item.getShowPrice() - item.getQuanAmount()) < 0) {
                ((ItemViewHolder)holder).priceLayout.setVisibility(View.GONE);
                ((ItemViewHolder)holder).fullReduction.setVisibility(View.VISIBLE);
                ((ItemViewHolder)holder).fullReduction.setText("满" + (item.getQuanStarFee()/100) + "减" + (item.getQuanAmount()/100));
            } else {
                ((ItemViewHolder)holder).priceLayout.setVisibility(View.VISIBLE);
                ((ItemViewHolder)holder).fullReduction.setVisibility(View.GONE);
                // Integer versus decimal is decided from the discounted amount that is printed.
                if ((item.getShowPrice() - item.getQuanAmount()) / 100 == (int)((item.getShowPrice() - item.getQuanAmount()) / 100.0 + 0.9)) {
                    ((ItemViewHolder)holder).price.setText(((item.getShowPrice() - item.getQuanAmount()) / 100) + "");
                } else {
                    ((ItemViewHolder)holder).price.setText(((item.getShowPrice() - item.getQuanAmount()) / 100.0) + "");
                }
            }
            // Only layoutMode 1 touches recommendText. In other modes it keeps the visibility its
            // layout or an earlier bind left.
            if (layoutMode == 1){
                if (tabType .equals("qianggou")) {
                    ((ItemViewHolder)holder).recommendText.setVisibility(View.VISIBLE);
                    ((ItemViewHolder)holder).recommendText.setText(Html.fromHtml("小编推荐: " + String.format(context.getString(R.string.editor_note), new String(item.getRecommend().getBytes()))));
                } else {
                    ((ItemViewHolder) holder).recommendText.setVisibility(View.GONE);
                }
            }

            // Both times are parsed with this one pattern in the default time zone, so their
            // difference is consistent.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // An empty start time hides the badge without parsing. The string itself must not be
            // null, since isEmpty is called outside the try.
            if (!item.getSealStartTime().isEmpty()) {
                try {
                    Date now = sdf.parse(referenceTime);
                    Date openTime = sdf.parse(item.getSealStartTime());
                    // A positive difference means the sale has not yet opened at referenceTime.
                    long leftMillis = openTime.getTime() - now.getTime();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(openTime);
                    // Example: an opening one hour after referenceTime gives 3,600,000 and shows
                    // the badge, while equal times give 0 and hide it.
                    if (leftMillis > 0) {
                        ((ItemViewHolder)holder).openLayout.setVisibility(View.VISIBLE);
                        // Calendar.MONTH is zero-based, hence the +1. Minutes are padded, so
                        // 09:05 shows as "9:05".
                        int month = calendar.get(Calendar.MONTH) + 1;
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        ((ItemViewHolder)holder).dateText.setText(month + "." + day);
                        ((ItemViewHolder)holder).timeText.setText(hour + ":" + String.format("%02d", minute));
                    } else {
                        ((ItemViewHolder)holder).openLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // The badge is hidden explicitly so a recycled row cannot keep the previous
                    // item's badge.
                    e.printStackTrace();
                    ((ItemViewHolder)holder).openLayout.setVisibility(View.GONE);
                }
            } else {
                ((ItemViewHolder)holder).openLayout.setVisibility(View.GONE);
            }

            if (!item.getSealEndTime().isEmpty()) {
                try {
                    Date now = sdf.parse(referenceTime);
                    Date endTime = sdf.parse(item.getSealEndTime());
                    long leftMillis = endTime.getTime() - now.getTime();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(endTime);
                    // The closed badge shows only when the end time is strictly before
                    // referenceTime; an end time equal to it hides the badge.
                    if (leftMillis < 0) {
                        ((ItemViewHolder) holder).closeLayout.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder) holder).closeLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ((ItemViewHolder) holder).closeLayout.setVisibility(View.GONE);
                }
            } else {
                ((ItemViewHolder)holder).closeLayout.setVisibility(View.GONE);
            }

            // Each flag counts only when it equals 1; any other value is treated as off.
            int isPinPai = item.getIsPinPai();
            int isTmall = item.getIsTmall();
            int baokuan = item.getIsBaoKuan();
            int ju = item.getIsJHS();
            if (isTmall == 1){
                ((ItemViewHolder)holder).shopType.setText("天猫");
            } else {
                ((ItemViewHolder)holder).shopType.setText("淘宝");
            }
            ((ItemViewHolder)holder).tagContainer.removeAllViews();
            // The container was just emptied, since a recycled holder would otherwise keep the
            // previous item's icons. Icons are then appended in the order icon_ju, pinpai,
            // baokuan, each 30dp square in mode 0 and 25dp otherwise.
            if (ju == 1){
                ImageView imageView = new ImageView(((ItemViewHolder)holder).tagContainer.getContext());
                if (layoutMode == 0){
                    int length = DensityUtil.dpToPx(imageView.getContext(), 30);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(length, length));
                } else {
                    int length = DensityUtil.dpToPx(imageView.getContext(), 25);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(length, length));
                }
                imageView.setImageResource(R.drawable.icon_ju);
                ((ItemViewHolder)holder).tagContainer.addView(imageView);
            }
            if (isPinPai == 1){
                ImageView imageView = new ImageView(((ItemViewHolder)holder).tagContainer.getContext());
                if (layoutMode == 0){
                    int length = DensityUtil.dpToPx(imageView.getContext(), 30);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(length, length));
                } else {
                    int length = DensityUtil.dpToPx(imageView.getContext(), 25);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(length, length));
                }
                imageView.setImageResource(R.drawable.pinpai);
                ((ItemViewHolder)holder).tagContainer.addView(imageView);
            }
            if (baokuan == 1){
                ImageView imageView = new ImageView(((ItemViewHolder)holder).tagContainer.getContext());
                if (layoutMode == 0){
                    int length = DensityUtil.dpToPx(imageView.getContext(), 30);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(length, length));
                } else {
                    int length = DensityUtil.dpToPx(imageView.getContext(), 25);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(length, length));
                }
                imageView.setImageResource(R.drawable.baokuan);
                ((ItemViewHolder)holder).tagContainer.addView(imageView);
            }


            ((ItemViewHolder)holder).gydContainer.removeAllViews();
            int isGYD = item.getIsGYD();
            // This icon goes into its own container, emptied above for the same reason, at 56dp in
            // mode 0 and 40dp otherwise.
            if(isGYD == 1){
                ImageView imageView = new ImageView(((ItemViewHolder)holder).tagContainer.getContext());
                if (layoutMode == 0){
                    int length = DensityUtil.dpToPx(imageView.getContext(), 56);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(length, length));
                } else {
                    int length = DensityUtil.dpToPx(imageView.getContext(), 40);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(length, length));
                }
                imageView.setImageResource(R.drawable.image_gyd);
                ((ItemViewHolder)holder).gydContainer.addView(imageView);
            }
            String picUrl = item.getPic();

            // Logs each picture URL under "tag_pic"; the URL is loaded unchanged.
            Log.d("tag_pic", picUrl)
            ;
            Glide.with(((ItemViewHolder)holder).picture.getContext()).load(picUrl).centerCrop().placeholder(R.drawable.pic_loading).into(((ItemViewHolder)holder).picture);
            // onClick reads this tag to hand the item to the listener.
            holder.itemView.setTag(items.get(position));
            ((ItemViewHolder)holder).shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new task is created per click. It receives itemClickHandler, whose
                    // handleMessage passes the item and url to ItemClickHandler.
                    ItemCouponTask couponTask = new ItemCouponTask(context);
                    couponTask.shorten(item, itemClickHandler);
                }
            });
        } else {
            switch (footerState) {
                case 0:
                    ((FooterViewHolder)holder).noMore.setVisibility(View.GONE);
                    break;
                case 1:
                    ((FooterViewHolder)holder).noMore.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // No items means no footer either. Example: 10 items give 11, with the footer at position
        // 10.
        return (items == null || items.size() == 0) ? 0 : items.size()+1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The span lookup is installed only if a GridLayoutManager is already set when the adapter
        // attaches. The footer then spans every column, for example 2 of 2, while item rows take
        // one.
        if(manager instanceof GridLayoutManager){
            final GridLayoutManager gridLayoutManager = (GridLayoutManager)manager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if(getItemViewType(position)== 1){
                        return gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
        }
    }
}
