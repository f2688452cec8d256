/*
 * Shows one page of a shared product list in a RecyclerView. The list, page index and page size
 * are fixed at construction, and every adapter position is offset by pageIndex * pageSize into
 * that list. Each bound row shows the title, a struck-through price, the price minus the coupon
 * amount, a start badge while the start time is later than the server time, a sold-out badge once
 * the end time has passed, and a Glide-loaded picture. Both time checks parse the string given to
 * setServerTime; until it is called, the default "2017" fails to parse and both badges stay
 * hidden. A row click hands the PromoItemClickListener the item stored in that row's tag.
 */
package com.xk.span.zutuan.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.xk.span.zutuan.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import model.Pid;

public class PromoAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private List<Pid.ItemModel> items;
    private int pageIndex;
    private int pageSize;
    private  String serverTime = "2017";
    /**
     * While this is null, row clicks are ignored.
     */
    private PromoItemClickListener listener = null;
    private Context context;

    public PromoAdapter(List<Pid.ItemModel> goodsList, int pageIndex, int pageSize, Context context) {
        this.items = goodsList;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.context=context;
    }
    public void setServerTime(String time){
        this.serverTime = time;
    }

    public void setOnItemClickListener(PromoItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(v, (Pid.ItemModel) v.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGoodsHolder(parent, viewType);
    }

    public GoodsViewHolder createGoodsHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_recy_baokuan, null);
        GoodsViewHolder holder = new GoodsViewHolder(view);
        // The adapter itself handles row clicks, so onClick receives the row view and reads the
        // item that bindGoodsHolder stored in its tag.
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGoodsHolder((GoodsViewHolder) holder, position);
    }

    public void bindGoodsHolder(GoodsViewHolder holder, int position) {
        // For example, pageIndex 2, pageSize 10 and position 3 read items[23].
        int currentPos = position + pageIndex * pageSize;
        Pid.ItemModel item = items.get(currentPos);
        //商品标题
        holder.title.setText(item.getShowTitle());
        //商品现价
        holder.oldPrice.setText(" ¥ " + item.getShowPrice() / 100);
        // setFlags replaces the paint's flags with these two, which draws the old price with a
        // strike-through.
        holder.oldPrice.getPaint().setFlags(
                Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        //券后
        int price = item.getShowPrice() - item.getQuanAmount();
        // Integer division truncates, so a show price of 1999 minus a coupon of 500 leaves 1499,
        // shown as "14".
        holder.price.setText("" + price / 100);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (item.getSealStartTime() == null || item.getSealStartTime().isEmpty()) {
            holder.rushLayout.setVisibility(View.GONE);
        } else {
            //开抢时间
            try {
                Date serverDate = sdf.parse(serverTime);
                Date itemDate = sdf.parse(item.getSealStartTime());
                long diffMillis = itemDate.getTime() - serverDate.getTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(itemDate);
                // Only a start strictly later than the server time shows the badge. An equal or
                // earlier start sets it GONE explicitly, since a recycled row may still show it
                // from its previous item.
                if (diffMillis > 0) {
                    holder.rushLayout.setVisibility(View.VISIBLE);
                    // Calendar months start at 0. Minutes are zero-padded, so 9:05 shows "9:05".
                    int month = calendar.get(Calendar.MONTH)+1;
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    holder.date.setText(month + "." + day);
                    holder.time.setText(hour+":"+String.format("%02d", minute));
                } else {
                    holder.rushLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                holder.rushLayout.setVisibility(View.GONE);
            }
        }
        if (!item.getSealEndTime().isEmpty()) {
            //结束时间
            try {
                Date serverDate = sdf.parse(serverTime);
                Date itemDate = sdf.parse(item.getSealEndTime());
                long diffMillis = itemDate.getTime() - serverDate.getTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(itemDate);
                // A negative difference means the end time has passed and shows the sold-out
                // layout. An end exactly at the server time counts as not ended.
                if (diffMillis < 0) {
                    holder.soldOutLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.soldOutLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                holder.soldOutLayout.setVisibility(View.GONE);
            }
        }else{
            holder.soldOutLayout.setVisibility(View.GONE);
        }

        String url=item.getPic();
        Glide.with(holder.picture.getContext())
                .load(url)
                .placeholder(R.drawable.pic_loading)
                .into(holder.picture);

        // onClick reads this tag, so it must be the item bound at this position.
        holder.itemView.setTag(items.get(currentPos));
    }


    @Override
    public int getItemCount() {
        // Returns a full pageSize when the list extends past this page, otherwise the remainder.
        // For example, 25 items with pageSize 10 give 10 rows for pageIndex 1 and 25 − 20 = 5 for
        // pageIndex 2.
        return items.size() > (pageIndex + 1) * pageSize ? pageSize : items.size() - pageIndex * pageSize;
    }

    public interface PromoItemClickListener {
        void onItemClick(View v, Pid.ItemModel m);
    }

}
