/*
 * Shows a growing list of products followed by one footer row in a RecyclerView. addItems appends
 * a page to items and copies each item not already present into displayItems, which alone drives
 * positions and binding. The footer always takes the last position with view type 1, and under a
 * GridLayoutManager it spans the full width. layoutStyle chooses the row layout and which parts of
 * a row are bound, while footerState switches the footer's noMore view. A row click passes that
 * row's tagged item to the ShopItemClickListener, and a share click passes context to
 * ItemCouponTask and ItemClickHandler.
 */
package com.xk.span.zutuan.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.helper.DensityUtil;
import com.xk.span.zutuan.helper.ItemClickHandler;
import com.xk.span.zutuan.helper.ItemCouponTask;

import java.util.ArrayList;
import java.util.List;

import model.Pid;

public class ShopItemAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    public interface ShopItemClickListener {
        void onItemClick(View v, Pid.ItemModel m);
    }

    /**
     * Share clicks pass this handler to ItemCouponTask.shorten. It reads the item under "data" and
     * the URL under "url", then hands both to a new ItemClickHandler with the tag "tag_goods". The
     * no-argument constructor ties it to the Looper of the thread that creates the adapter.
     */
    public Handler clickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Pid.ItemModel item = (Pid.ItemModel) msg.getData().getSerializable("data");
            String shortUrl = msg.getData().getString("url");
            new ItemClickHandler(context, item, shortUrl, "tag_goods");
        }
    };

    private ShopItemClickListener listener = null;
    private List<Pid.ItemModel> items;
    /**
     * Rows come from this list, not from items, which keeps every item ever added, duplicates
     * included.
     */
    private List<Pid.ItemModel> displayItems;
    private List<Long> ids = new ArrayList<>();
    private int layoutStyle = 0; //  0: item_recy_shopinfor, 1: item_linear_shopingor, other: item_recy_star
    Context context;
    public String priceText;

    public ShopItemAdapter() {
        items = new ArrayList<>();
        displayItems = new ArrayList<>();
    }

    public void setContext(Context context) {
        this.context=context;
    }
    public void setOnItemClickListener(ShopItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(v, (Pid.ItemModel) v.getTag());
        }
    }

    public void setLayoutStyle(int style) {
        this.layoutStyle = style;
    }

    /**
     * Scans all of items, not just newItems, and adds each item that displayItems does not already
     * contain by equals. For example, adding [B, C] after [A, B] leaves items as [A, B, B, C] and
     * displayItems as [A, B, C].
     */
    public void addItems(List<Pid.ItemModel> newItems) {
        items.addAll(newItems);
        for (Pid.ItemModel item : items) {
            if (!displayItems.contains(item)) {
                displayItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Notifies the view, so a list laid out before the next page arrives shows no rows.
     */
    public void clearItems(){
        items.clear();
        displayItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer (type 1) and every other position is an item row (type
        // 0). With no items, the only position, 0, is the footer.
        return position + 1 == getItemCount() ? 1 : 0;
    }

    int footerState = 0;

    /**
     * Rebinds everything so the footer picks up the new state.
     */
    public void setFooterState(int footerState) {
        this.footerState = footerState;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder holder;

        // Item rows get this adapter as click listener and the footer does not, so footer clicks
        // never reach the listener.
        if (viewType == 0) {
            View view;
            ItemViewHolder itemHolder;
            if (layoutStyle == 0) {
                view = View.inflate(parent.getContext(), R.layout.item_recy_shopinfor, null);
                itemHolder = new ItemViewHolder(view);
                view.setOnClickListener(this);
            } else {
                if (layoutStyle == 1) {
                    view = View.inflate(parent.getContext(), R.layout.item_linear_shopingor, null);
                    itemHolder = new ItemViewHolder(view);
                    view.setOnClickListener(this);
                } else {
                    // Any layoutStyle other than 0 and 1 uses item_recy_star; style 3 also binds
                    // skuPrice further down.
                    view = View.inflate(parent.getContext(), R.layout.item_recy_star, null);
                    itemHolder = new ItemViewHolder(view);
                    view.setOnClickListener(this);
                }
            }
            holder = itemHolder;
        } else {
            View view = View.inflate(parent.getContext(), R.layout.footer_comm, null);
            holder = new FooterViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            final Pid.ItemModel item = displayItems.get(position);
            ((ItemViewHolder) holder).title.setText(item.getShowTitle());

            // priceText is shown only for style 3. For example, 1999 gives 19 against (int)(20.89)
            // = 20, so it shows "19.99", while 1900 gives "19".
            if(item.getShowPrice()/100 == (int)(item.getShowPrice()/100.0+0.9)){
                priceText=""+item.getShowPrice()/100;
            }else{
                priceText=""+item.getShowPrice()/100.0;
            }

            ((ItemViewHolder) holder).couponValue.setText("减"+item.getQuanAmount()/100);//设置券值
            String whole = item.getSealCount() + "人已买";
            ((ItemViewHolder) holder).soldCount.setText(whole);
            // The same whole-number test, on the after-coupon price itself, decides its format.
            // For example, 1050 minus 300 shows "7.5" and 1000 minus 150 shows "8.5".
            if((item.getShowPrice()-item.getQuanAmount())/100 == (int)((item.getShowPrice()-item.getQuanAmount())/100.0+0.9)){
                ((ItemViewHolder) holder).price.setText(""+(item.getShowPrice()-item.getQuanAmount())/100);
            }else{
                ((ItemViewHolder) holder).price.setText(""+(item.getShowPrice()-item.getQuanAmount())/100.0);
            }
            // setFlags replaces all paint flags with strike-through and anti-alias, so the
            // original price shows crossed out.
            if(layoutStyle == 3){
                ((ItemViewHolder) holder).skuPrice.setText("¥ " + priceText);
                ((ItemViewHolder) holder).skuPrice.getPaint().setFlags(
                        Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
            int isTmall = item.getIsTmall();
            int isBaoKuan = item.getIsBaoKuan();
            int isPinPai = item.getIsPinPai();
            //商铺类型为：天猫／淘宝
            if (layoutStyle == 0 || layoutStyle == 1) {
                // Shop type, tag icons and the GYD icon are bound only in styles 0 and 1. Each
                // container is emptied first, so a recycled row keeps no icons from its previous
                // item. Tag icons are 30 dp in style 0 and 25 dp in style 1, and the GYD icon is
                // 56 dp or 40 dp.
                if (isTmall == 1) {
                    ((ItemViewHolder) holder).shopType.setText("天猫");
                } else {
                    ((ItemViewHolder) holder).shopType.setText("淘宝");
                }
                //品牌＋爆款。
                ((ItemViewHolder) holder).tagContainer.removeAllViews();
                if (isPinPai == 1) {
                    ImageView image = new ImageView(((ItemViewHolder) holder).tagContainer.getContext());
                    if (layoutStyle == 0) {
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
                    if (layoutStyle == 0) {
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
                if(item.getIsGYD()==1){
                    ImageView image = new ImageView(((ItemViewHolder) holder).tagContainer.getContext());
                    if (layoutStyle == 0) {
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
            }
            String url=item.getPic();
            Log.d("tag_pic",url);
            Glide.with(((ItemViewHolder) holder).picture.getContext())
                    .load(url)
                    .placeholder(R.drawable.pic_loading)
                    .into(((ItemViewHolder) holder).picture);
            // onClick reads this tag, so it must be the item just bound at this position.
            holder.itemView.setTag(displayItems.get(position));
            if(layoutStyle == 0 || layoutStyle == 1) {//领券。将item传到ItemCouponTask
                ((ItemViewHolder) holder).shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each bind replaces this listener, so a click uses the current item, and
                        // the result returns through clickHandler.
                        new ItemCouponTask(context).shorten(item, clickHandler);
                    }
                });
            }
        } else {
            // Footer states other than 0 and 1 leave noMore's visibility as it was.
            switch (footerState){
                case 0 :{
                    ((FooterViewHolder)holder).noMore.setVisibility(View.GONE);
                    break;
                }
                case 1:{
                    ((FooterViewHolder)holder).noMore.setVisibility(View.VISIBLE);
                    break;
                }
                default:break;
            }
        }

    }

    @Override
    public int getItemCount() {
        // One more than the size of displayItems, for the footer, so the count is 1 even with no
        // items.
        return displayItems == null ? 0 : displayItems.size() + 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Only a layout manager already set when the adapter attaches gets this span lookup.
        // setLayoutManager must come before setAdapter for the footer to span all columns.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = ((GridLayoutManager) manager);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (getItemViewType(position) == 1) ? gridManager.getSpanCount() : 1;
                }
            });
        }
    }

}
