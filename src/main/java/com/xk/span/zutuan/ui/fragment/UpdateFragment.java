/*
 * newInstance stores the BaoInfo in the arguments, and onCreateView reads it back and shows its
 * items in a two-column grid through PromoAdapter, stamped with the device's current time. A tap
 * routes the item through JumpRouter.jumpItemWithConfirm, flagged as special when its show price
 * exceeds its EHY price by more than 1000.
 */
package com.xk.span.zutuan.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xk.span.zutuan.adapter.PromoAdapter;
import com.xk.span.zutuan.helper.JumpRouter;

import java.text.SimpleDateFormat;
import java.util.Date;

import model.Pid;

/**
 * The home page's first tab: the hot (bao) items, each routed on a tap like the other lists.
 */
public class UpdateFragment extends Fragment {

    public static UpdateFragment newInstance(Pid.BaoInfo baoInfo) {
        Bundle args = new Bundle();
        // Kept in the arguments so that a fragment recreated by the system gets the same data
        // back.
        args.putSerializable("bao", baoInfo);
        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Pid.BaoInfo baoInfo = (Pid.BaoInfo) getArguments().getSerializable("bao");
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        PromoAdapter adapter = new PromoAdapter(baoInfo.getDataList(), 0, baoInfo.getDataCount(), getContext());
        // The device clock, formatted with the default locale and a 24-hour pattern, is given to
        // the adapter as the server time.
        adapter.setServerTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        adapter.setOnItemClickListener(new PromoAdapter.PromoItemClickListener() {
            @Override
            public void onItemClick(View v, Pid.ItemModel model) {
                // For example, a show price of 5000 and an EHY price of 3900 differ by 1100, so
                // special is true; a difference of exactly 1000 is not special.
                boolean special = model.getShowPrice() - model.getEHYPrice() > 1000L;
                new JumpRouter(getActivity()).jumpItemWithConfirm(getActivity(), special, model);
            }
        });
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }
}
