/*
 * Fills order list rows with a status text and matching score label, the title, the score prefixed
 * with "+", the order number and the order time. addOrders appends and clear empties the list
 * without notifying, so the caller must notify the list view. Rows are reused through the
 * OrderViewHolder kept in each view's tag.
 */
package com.xk.span.zutuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xk.span.zutuan.R;

import java.util.ArrayList;
import java.util.List;

import model.OrderList;

public class OrderAdapter extends BaseAdapter {
    /**
     * Never reassigned, so orders accumulate in the order added, duplicates included, until clear.
     */
    private List<OrderList.OrderListResult> orders = new ArrayList<>();
    private Context context;

    public OrderAdapter(Context context) {
        super();
        this.context = context;
    }

    public void addOrders(List<OrderList.OrderListResult> orders) {
        this.orders.addAll(orders);
    }

    public void clear() {
        orders.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to BaseAdapter, which returns 0, so every row shares one view type.
        return super.getItemViewType(position);
    }

    @Override
    public int getCount() {
        // Returns 0 for an empty list and otherwise one row per order.
        return (orders == null || orders.size() == 0) ? 0 : orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across clear.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        OrderViewHolder holder;
        // Reuse a row only if its tag is an OrderViewHolder; otherwise inflate without a parent
        // and tag the new row.
        if (v != null && v.getTag() instanceof OrderViewHolder) {
            holder = (OrderViewHolder) v.getTag();
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_order, null);
            holder = new OrderViewHolder(v);
            v.setTag(holder);
        }
        // Status 0 is created, 1 settled and 2 invalid. Any other value sets neither text, so a
        // reused row keeps the status and label of its previous order.
        if (orders.get(position).getOrderStatus() == 0) {
            holder.status.setText("订单创建");
            holder.recordLabel.setText("待返积分:");
        } else if (orders.get(position).getOrderStatus() == 1) {
            holder.status.setText("订单结算");
            holder.recordLabel.setText("我的积分:");
        } else if (orders.get(position).getOrderStatus() == 2) {
            holder.status.setText("订单失效");
            holder.recordLabel.setText("失效积分:");
        }
        holder.title.setText(orders.get(position).getTitle());
        holder.score.setText("+" + orders.get(position).getScore());
        holder.orderNumber.setText("订单号：" + orders.get(position).getOrderId());
        holder.time.setText(orders.get(position).getOrderTime());
        return v;
    }

    //缓存itemView
    static class OrderViewHolder {
        protected TextView status;
        protected TextView orderNumber;
        protected TextView score;
        protected TextView time;
        protected TextView recordLabel;
        protected TextView title;

        OrderViewHolder(View view) {
            bindViews(view);
        }

        private void bindViews(View view) {
            status = (TextView) view.findViewById(R.id.text_status);
            orderNumber = (TextView) view.findViewById(R.id.text_orderNum);
            score = (TextView) view.findViewById(R.id.text_record);
            time = (TextView) view.findViewById(R.id.text_time);
            recordLabel = (TextView) view.findViewById(R.id.text_record_status);
            title = (TextView) view.findViewById(R.id.text_title);
        }
    }
}
