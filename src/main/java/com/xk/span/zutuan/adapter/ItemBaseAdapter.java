/*
 * Base RecyclerView adapter holding its rows as plain objects; the framework's create and bind
 * calls are forwarded to the subclass hooks, and bind also passes the row's object.
 */
package com.xk.span.zutuan.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over dataList: subclasses make and bind the rows, each with its data object.
 */
public abstract class ItemBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected List<Object> dataList = new ArrayList<>();

    public void setDataList(List<?> data) {
        // Copies the given list, so changes to the caller's list don't reach the adapter until
        // setDataList is called again; a null argument throws.
        dataList = new ArrayList<Object>(data);
        notifyDataSetChanged();
    }

    public abstract RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemHolder(RecyclerView.ViewHolder holder, int position, Object data);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindItemHolder(holder, position, dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
