/*
 * Turns a list of exchange records into ListView rows showing points text, a status label, a code,
 * a creation time and a copy area that puts the record's copy text on the clipboard. addItems
 * appends and clear empties the list. Neither calls notifyDataSetChanged, so the caller has to
 * notify the list view after changing data. getView reuses a row when its tag holds an
 * ExchangeViewHolder and rebinds every field, so no value from the row's previous record survives.
 */
package com.xk.span.zutuan.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xk.span.zutuan.R;

import java.util.ArrayList;
import java.util.List;

import model.ExchangeList;

public class ExchangeAdapter extends BaseAdapter {
    /**
     * Never reassigned, so records accumulate in the order added, duplicates included, until
     * clear.
     */
    private List<ExchangeList.ExchangeListResult> items = new ArrayList<>();
    /**
     * Used only by the copy click, for the toast and the clipboard service.
     */
    private Context context;

    public ExchangeAdapter(Context context) {
        super();
        this.context = context;
    }

    public void addItems(List<ExchangeList.ExchangeListResult> items) {
        this.items.addAll(items);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift whenever records are cleared or reordered.
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        ExchangeViewHolder holder;
        if (v != null && v.getTag() instanceof ExchangeViewHolder) {
            holder = (ExchangeViewHolder) v.getTag();
        } else {
            // Inflated without a parent, then tagged with its holder so later calls can reuse it.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_exchange, null);
            holder = new ExchangeViewHolder(v);
            v.setTag(holder);
        }
        holder.points.setText(items.get(position).getExchangeText());
        // Status codes: 0 waiting, 1 applying (the only state shown in red; the others keep the
        // row's own color), 2 succeeded, 3 failed, 4 retry later. Any other value is shown as failed.
        holder.status.setTextColor(holder.statusColors);
        if (items.get(position).getStatus() == 1) { //申请中
            holder.status.setText("申请中");
            holder.status.setTextColor(Color.RED);
        } else if (items.get(position).getStatus() == 2) { //兑换成功
            holder.status.setText("兑换成功");
        } else if (items.get(position).getStatus() == 0) { //等待兑换
            holder.status.setText("等待兑换");
        } else if (items.get(position).getStatus() == 3) { //兑换失败
            holder.status.setText("兑换失败");
        } else if (items.get(position).getStatus() == 4) { //请稍后重试
            holder.status.setText("请稍后重试");
        } else {
            holder.status.setText("兑换失败");
        }
        holder.code.setText(items.get(position).getCodeText());
        holder.time.setText(items.get(position).getCreateTime());
        // A new listener is set on each bind. It looks up items at click time, so it copies
        // whatever record sits at that position when clicked.
        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(items.get(position).getCopyText());
            }
        });
        return v;
    }

    //缓存itemView
    static class ExchangeViewHolder {
        protected TextView points;
        protected TextView status;
        protected  TextView time;
        protected TextView code;
        protected LinearLayout copyButton;
        /**
         * Captured in bindViews from the freshly inflated layout, before any bind recolors it, so
         * it restores the layout's own status colors.
         */
        protected ColorStateList statusColors;

        ExchangeViewHolder(View view) {
            bindViews(view);
        }

        private void bindViews (View view){
            points = (TextView) view.findViewById(R.id.ex_jifen);
            status = (TextView) view.findViewById(R.id.ex_status);
            statusColors = status.getTextColors();
            code = (TextView) view.findViewById(R.id.text_code);
            copyButton = (LinearLayout) view.findViewById(R.id.copy_ex_id);
            time = (TextView) view.findViewById(R.id.text_time);
        }
    }
}
