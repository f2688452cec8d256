/*
 * Shows goods search results in a RecyclerView with a trailing footer row, dropping any item whose
 * nid was already added since the last clear. Binding fills the title, coupon, sold count, price
 * and shop type, adds a pinpai icon when itemcolumns is at least 8, and rewrites the picture URL
 * with size suffixes for certain hosts before Glide loads it. Row clicks pass the tagged item to
 * SearchItemClickListener, and the share button hands the item and itemClickHandler to
 * ItemCouponTask.shorten.
 */
package com.xk.span.zutuan.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.helper.DensityUtil;
import com.xk.span.zutuan.helper.ItemClickHandler;
import com.xk.span.zutuan.helper.ItemCouponTask;
import com.xk.span.zutuan.model.GoodsSearchData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter implements View.OnClickListener{
    public interface SearchItemClickListener {
        void onItemClick(View view, GoodsSearchData.ResultBean.ItemsBean data);
    }
    private Context context;
    /**
     * Runs on the looper of the thread that creates the adapter. The bundle's "data" item and
     * "url" go to a new ItemClickHandler tagged "tag_appSearch", so context must be set by then.
     */
    public Handler itemClickHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GoodsSearchData.ResultBean.ItemsBean item = (GoodsSearchData.ResultBean.ItemsBean)msg.getData().getSerializable("data");
            String url = msg.getData().getString("url");
            new ItemClickHandler(context, item, url, "tag_appSearch");
        }
    };
    public void setContext(Context context) {
        this.context = context;
    }
    private SearchItemClickListener listener = null;
    public void setOnItemClickListener(SearchItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(v, (GoodsSearchData.ResultBean.ItemsBean) v.getTag());
        }
    }
    private List<GoodsSearchData.ResultBean.ItemsBean> items = new ArrayList<>();
    /**
     * Read when a holder is created and when sizing icons. setLayoutMode does not notify, and both
     * layouts share view type 0, so holders already created keep the layout they were inflated
     * with.
     */
    private int layoutMode = 0;
    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }
    /**
     * Holds the nids accepted since the last clear, and is cleared together with items.
     */
    private HashSet<Long> seenIds = new HashSet<>();
    /**
     * Example: a first page with nids 1, 2, 3 and a second with 3, 4 add only 4 the second time,
     * leaving four items. Repeats within one page are dropped too.
     */
    public void addItems(List<GoodsSearchData.ResultBean.ItemsBean> items) {
        for (GoodsSearchData.ResultBean.ItemsBean item : items) {
            if (!seenIds.contains(item.getNid())) {
                seenIds.add(item.getNid());
                this.items.add(item);
            }
        }
        notifyDataSetChanged();
    }
    public void clear() {
        items.clear();
        seenIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // items is never null, so the count is at least 1: with no results, position 0 is the
        // footer.
        if ((position+1) == this.getItemCount()) return 1;
        return 0;
    }
    int footerState = 0;
    public void setFooterState(int state) {
        this.footerState = state;
        // Notifies, so the footer's no_more text updates at once.
        notifyDataSetChanged();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            if (layoutMode == 0) {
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
    /**
     * Overwritten on every bind; it only carries the rewritten URL from here to the Glide call.
     */
    public String picUrl;
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            final GoodsSearchData.ResultBean.ItemsBean item = items.get(position);
            ((ItemViewHolder)holder).title.setText(item.getTitle());
            ((ItemViewHolder)holder).couponValue.setText("减" + (int)item.getQuanMoney());
            ((ItemViewHolder)holder).soldCount.setText(item.getSealCount() + "人已买");
            ((ItemViewHolder)holder).price.setText(item.getPrice() + "");
            picUrl = item.getPic();

            // For the first two host markers, "_320x320.jpg" is appended and then "_.webp" unless
            // the new string already has it, so "a.jpg" becomes "a.jpg_320x320.jpg_.webp".
            if (picUrl.contains("alicdn") || picUrl.contains("tbcdn")) {
                picUrl = picUrl + "_" + 320 + "x" + 320 + ".jpg";
                if (!picUrl.contains("_.webp")) picUrl = picUrl + "_.webp";
            } else if (picUrl.contains("upaiyun")) {
                // If the URL already has the "!qq2" marker, only "/fwfh/320x320" is added;
                // otherwise "!qq2" comes first.
                if (picUrl.contains("!qq2"))
                    picUrl = picUrl + "/fwfh/" + 320 + "x" + 320;
                else
                    picUrl = picUrl + "!qq2/fwfh/" + 320 + "x" + 320;
            } else if (picUrl.contains("imagehost.example")) {
                // The third marker gets "@!1.img"; URLs matching none of the markers load
                // unchanged.
                picUrl = picUrl + "@!1.img";
            }

            Glide.with(((ItemViewHolder)holder).picture.getContext()).load(picUrl).centerCrop().placeholder(R.drawable.pic_loading).into(((ItemViewHolder)holder).picture);
            if (item.getIsTmall() == 1){
                ((ItemViewHolder)holder).shopType.setText("天猫");
            } else {
                ((ItemViewHolder)holder).shopType.setText("淘宝");
            }
            String itemcolumns = item.getItemcolumns();
            // A null or non-numeric itemcolumns makes parseLong throw NumberFormatException, which
            // nothing in this method catches.
            long column = Long.parseLong(itemcolumns);

            ((ItemViewHolder)holder).tagContainer.removeAllViews();
            // The container was just emptied so a recycled holder drops its old icons. A value of
            // 8 or more adds one pinpai icon, 30dp in mode 0 and 25dp otherwise.
            if (column >= 8) {
                ImageView imageView = new ImageView(((ItemViewHolder) holder).tagContainer.getContext());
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
            // onClick reads this tag to give the item to the listener.
            holder.itemView.setTag(items.get(position));
            ((ItemViewHolder)holder).shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemCouponTask couponTask = new ItemCouponTask(context);
                    couponTask.shorten(item, itemClickHandler);
                }
            });
        } else {
            // Only states 0 and 1 change the no_more text; other values leave it as last bound.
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
        return items == null ? 0 : items.size()+1;
    }
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if(manager instanceof GridLayoutManager){
            final GridLayoutManager gridLayoutManager = (GridLayoutManager)manager;
            // Installed only if a GridLayoutManager is set before the adapter attaches. The footer
            // then spans all columns and each result takes one.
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
