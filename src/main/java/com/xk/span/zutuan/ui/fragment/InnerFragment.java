/*
 * Shows a paged, sortable item list for one pid and category pair. The first load happens lazily
 * in onLazyLoad, which shows a loading dialog and calls loadItems. loadItems posts a request built
 * from the shared page, pid, category and sortType fields and appends the parsed items to the
 * adapter on the UI thread. Pull-to-refresh resets page to 1 and clears the adapter, and load-more
 * increments page while hasMore allows it. Failed or empty later pages roll page back by one. Sort
 * choices reset the list and reload. The grid and list toggle swaps layout managers and stores the
 * choice in LocalStore.
 */
package com.xk.span.zutuan.ui.fragment;

import okhttp3.Response;
import okhttp3.Call;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;

import com.xk.span.zutuan.MainApplication;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.adapter.ItemAdapter;
import com.xk.span.zutuan.helper.request.ItemRequestBuilder;
import com.xk.span.zutuan.helper.net.HttpHelper;
import com.xk.span.zutuan.helper.net.NetworkChecker;
import com.xk.span.zutuan.helper.net.ResponseParser;
import com.xk.span.zutuan.helper.AppConfig;
import com.xk.span.zutuan.helper.JumpRouter;
import com.xk.span.zutuan.helper.ScrollHelper;
import com.xk.span.zutuan.helper.HttpCallback;
import com.xk.span.zutuan.helper.LocalStore;
import com.xk.span.zutuan.common.CusGridLayoutManager;
import com.xk.span.zutuan.common.LazyFragment;
import com.xk.span.zutuan.common.ListLayoutHelper;
import com.xk.span.zutuan.common.LoadingDialog;
import com.zhy.autolayout.AutoRelativeLayout;

import java.io.IOException;
import java.util.List;

import model.Pid;
import model.ShopInfor;

/**
 * 各类目子页面结构相同，故使用同一个Fragment，不同的参数对应不同的请求数据。
 */
public class InnerFragment extends LazyFragment implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {

    protected View rootView;
    protected RecyclerView recyclerView;
    protected BGARefreshLayout refreshLayout;
    protected RadioButton comprehensiveButton;
    protected RadioButton salesButton;
    protected RadioGroup filterGroup;
    protected ImageView gridButton;
    protected ImageView linearButton;
    protected AutoRelativeLayout changeLayout;
    protected TextView comprehensiveText;
    protected TextView timeText;
    protected TextView ascendingText;
    protected TextView descendingText;
    protected ImageView backTopButton;

    /**
     * Two managers with span counts 2 and 1 share one adapter. onClick swaps between them, and the
     * adapter's layout mode is set to match: 0 for grid, 1 for list.
     */
    private CusGridLayoutManager gridLayoutManager;
    private CusGridLayoutManager linearLayoutManager;
    private PopupWindow filterPopup;
    private View popupView;
    private ItemAdapter adapter;
    /**
     * Bound to the looper of the thread that creates the fragment; network callbacks post their UI
     * work through it.
     */
    private Handler handler = new Handler();

    /**
     * Both are read from the "pd" and "cat" arguments in initViews and are used in each request
     * and in the layout preference key.
     */
    public int pid;
    public int category;
    /**
     * Created only in onLazyLoad, while every branch of loadItems dismisses it, so the first
     * loadItems call is expected to come through onLazyLoad.
     */
    public LoadingDialog loadingDialog;
    public AppConfig config;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_inner, null, false);
        // initViews must run first because it assigns refreshLayout, which initRefresh configures.
        initViews(rootView);
        initRefresh();
        return rootView;
    }

    /**
     * 可见时刷新列表
     */
    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            // Only redraws the items already held; no request is made.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onLazyLoad() {
        loadingDialog = new LoadingDialog(getContext(), "玩命加载中...");
        loadingDialog.show();
        loadItems();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public static InnerFragment newInstance(int pid, int category) {
        Bundle args = new Bundle();
        args.putInt("pd", pid);
        args.putInt("cat", category);
        InnerFragment fragment = new InnerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initRefresh() {
        // This fragment's two delegate methods receive the pull-down and load-more gestures.
        refreshLayout.setDelegate(this);
        BGANormalRefreshViewHolder viewHolder = new BGANormalRefreshViewHolder(getContext(), true);
        refreshLayout.setRefreshViewHolder(viewHolder);
        refreshLayout.setIsShowLoadingMoreView(true);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // After a 300 ms delay, the list restarts from page 1. Sort changes that call
        // beginRefreshing end up here, so they also reload from the first page.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                adapter.clear();
                loadItems();
            }
        }, 300);
    }
    /**
     * Set by each successful response: true only when it carried a full page of 20 items. It
     * starts false, so load-more is refused until such a page arrives.
     */
    private boolean hasMore;
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // The return value tells the refresh layout whether a load was started; returning false
        // keeps it out of its loading-more state.
        if (hasMore) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    page++;
                    loadItems();
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * One-based page number sent with each request; incremented by load-more and decremented again
     * when that page fails or comes back empty.
     */
    int page = 1;
    int sortType = 0;   // 0：综合 1：销量 2：升序 3：降序 4：时间，请求参数
    private void loadItems() {
        if (NetworkChecker.isNetworkAvailable(getContext())) {
            ItemRequestBuilder requestBuilder = new ItemRequestBuilder(getContext());
            // The last request argument is always 0 here.
            final byte[] requestParams = requestBuilder.buildItemRequest(page, pid, category, sortType, 0);
            HttpHelper.post(getContext(), requestParams, "http://api.shop.example/api/item", new HttpCallback() {
                // Held on the callback so the Runnables posted to the UI thread can read the
                // parsed result.
                public byte[] data;
                public List<Pid.ItemModel> items;
                @Override
                public void onFailure(Call call, IOException e) {
                    super.onFailure(call, e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed later page is asked for again by the next load-more.
                            if (page != 1) {
                                page--;
                            }
                            loadingDialog.dismiss();
                            Toast.makeText(MainApplication.getAppContext(), "请求超时或失败", Toast.LENGTH_SHORT).show();
                            refreshLayout.endLoadingMore();
                            refreshLayout.endRefreshing();
                        }
                    });
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    super.onResponse(call, response);
                    // A null result is treated as an unusable response, handled below.
                    data = ResponseParser.parse(getActivity(), getContext(), refreshLayout, response, requestParams);
                    // A null parse result only shows a retry toast. The list stays as it was, and a
                    // failed later page is asked for again by the next load-more.
                    if (data == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (page != 1) {
                                    page--;
                                }
                                loadingDialog.dismiss();
                                Toast.makeText(MainApplication.getAppContext(), "网络不稳定，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // Decodes the response bytes into the item list for this page.
                        items = ShopInfor.ShopInfoData.parseFrom(data).getDataList();
                        // If the fragment has no activity by now, the parsed items are not
                        // applied.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Fewer than 20 items marks the last page. For example, 20
                                    // items gives hasMore true and footer state 0, while 13 items
                                    // gives hasMore false and footer state 1, and those 13 are
                                    // still appended.
                                    if (items.size() < 20) {
                                        hasMore = false;
                                        adapter.setFooterState(1);
                                        // An empty later page, for example page 3, moves page back
                                        // to 2 and stops the load-more indicator. It returns
                                        // before appending, so nothing else in this block runs.
                                        if (page != 1 && items.size() == 0) {
                                            page--;
                                            refreshLayout.endLoadingMore();
                                            return;
                                        }
                                    } else {
                                        hasMore = true;
                                        adapter.setFooterState(0);
                                    }
                                    adapter.addItems(items);
                                    // Re-bound after every page so the back-to-top button tracks
                                    // the grown list.
                                    ListLayoutHelper.bindBackTop(recyclerView, gridLayoutManager, backTopButton, adapter);
                                    adapter.notifyDataSetChanged();
                                    // The listener is set again on each response; the latest one
                                    // replaces the earlier one.
                                    adapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, Pid.ItemModel model) {
                                            boolean special = false;
                                            // Marks the item special when its show price exceeds
                                            // its EHY price by more than 1000. For example, 5000
                                            // against 3500 gives 1500, so special is true.
                                            if (model.getShowPrice() - model.getEHYPrice() > 1000L) {
                                                special = true;
                                            }
                                            new JumpRouter(getActivity()).jumpItemWithConfirm(
                                                    getActivity(), special, model);
                                        }
                                    });
                                    loadingDialog.dismiss();
                                    refreshLayout.endLoadingMore();
                                    refreshLayout.endRefreshing();
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // With no network, no request is sent: the dialog and both refresh indicators are
            // simply ended.
            Toast.makeText(getContext(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
            loadingDialog.dismiss();
            refreshLayout.endLoadingMore();
            refreshLayout.endRefreshing();
        }
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recy_Inner);
        refreshLayout = (BGARefreshLayout) view.findViewById(R.id.BGA_refreshLayout);
        comprehensiveButton = (RadioButton) view.findViewById(R.id.zonghe);
        comprehensiveButton.setOnClickListener(this);
        salesButton = (RadioButton) view.findViewById(R.id.xiaoliang);
        salesButton.setOnClickListener(this);
        filterGroup = (RadioGroup) view.findViewById(R.id.filter_gp);
        gridButton = (ImageView) view.findViewById(R.id.image_grid);
        gridButton.setOnClickListener(this);
        linearButton = (ImageView) view.findViewById(R.id.image_linear);
        linearButton.setOnClickListener(this);
        changeLayout = (AutoRelativeLayout) view.findViewById(R.id.change_layout);

        //初始化综合
        popupView = getActivity().getLayoutInflater().inflate(R.layout.filter_popup, null);
        // The true flag makes the popup focusable. Together with the non-null background drawable
        // below, it lets a touch outside close the popup.
        filterPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        filterPopup.setTouchable(true);
        filterPopup.setOutsideTouchable(true);
        filterPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        comprehensiveText = (TextView) popupView.findViewById(R.id.text_zh);
        comprehensiveText.setOnClickListener(this);
        timeText = (TextView) popupView.findViewById(R.id.text_time);
        timeText.setOnClickListener(this);
        ascendingText = (TextView) popupView.findViewById(R.id.text_ascending);
        ascendingText.setOnClickListener(this);
        descendingText = (TextView) popupView.findViewById(R.id.text_descending);
        descendingText.setOnClickListener(this);
        // Starts with the comprehensive option selected, matching the initial sortType of 0.
        filterGroup.check(R.id.zonghe);

        backTopButton = (ImageView) view.findViewById(R.id.back_top);
        // Read only after the views exist; both values feed the preference key below and every
        // later request.
        category = getArguments().getInt("cat");
        pid = getArguments().getInt("pd");

        LocalStore localStore = new LocalStore(getActivity(), "manager");
        // The key joins pid, "isDefault" and category; for pid 2 and category 3 it is
        // "2isDefault3". A stored true selects the one-column list, and anything else selects the
        // two-column grid.
        boolean isDefault = localStore.getBoolean(pid + "isDefault" + category);
        config = new AppConfig(getContext());
        linearLayoutManager = new CusGridLayoutManager(getContext(), 1);
        gridLayoutManager = new CusGridLayoutManager(getContext(), 2);
        adapter = new ItemAdapter();
        adapter.setContext(getContext());
        if (!isDefault) {
            recyclerView.setLayoutManager(gridLayoutManager);
            adapter.setLayoutMode(0);
            // Only the icon for switching to the other layout is shown: in grid mode that is
            // gridButton.
            gridButton.setVisibility(View.VISIBLE);
            linearButton.setVisibility(View.GONE);
        } else {
            recyclerView.setLayoutManager(linearLayoutManager);
            adapter.setLayoutMode(1);
            gridButton.setVisibility(View.GONE);
            linearButton.setVisibility(View.VISIBLE);
        }
        recyclerView.setAdapter(adapter);
    }
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.zonghe) {

            // The comprehensive button only opens or closes the sort popup; picking an entry
            // inside the popup is what changes sortType.
            if (!filterPopup.isShowing()) {
                filterPopup.showAsDropDown(view);
            } else {
                filterPopup.dismiss();
            }

        } else if (view.getId() == R.id.xiaoliang) {
            // The sales sort reloads through beginRefreshing, so the delegate's delayed reset to
            // page 1 applies.
            sortType = 1;
            adapter.clear();
            refreshLayout.beginRefreshing();

        } else if (view.getId() == R.id.text_zh) {
            // The button takes the chosen entry's text so it shows the active sort.
            comprehensiveButton.setText(comprehensiveText.getText());
            filterPopup.dismiss();
            sortType = 0;
            adapter.clear();
            refreshLayout.beginRefreshing();

        } else if (view.getId() == R.id.text_time) {
            comprehensiveButton.setText(timeText.getText());
            filterPopup.dismiss();
            sortType = 4;
            adapter.clear();
            refreshLayout.beginRefreshing();

        } else if (view.getId() == R.id.text_ascending) {
            comprehensiveButton.setText(ascendingText.getText());
            filterPopup.dismiss();
            sortType = 2;
            adapter.clear();
            // Ascending and descending reset page and call loadItems directly, so no pull-down
            // indicator is shown for them.
            page = 1;
            loadItems();

        } else if (view.getId() == R.id.text_descending) {
            comprehensiveButton.setText(descendingText.getText());
            filterPopup.dismiss();
            sortType = 3;
            adapter.clear();
            page = 1;
            loadItems();

        } else if (view.getId() == R.id.image_grid) {
            //切换布局按钮
            LocalStore localStore = new LocalStore(getActivity(), "manager");
            // The grid icon switches to the list, and true is stored so this category reopens as a
            // list.
            localStore.put(pid + "isDefault" + category, true);
            gridButton.setVisibility(View.GONE);
            linearButton.setVisibility(View.VISIBLE);
            adapter.setLayoutMode(1);
            //记录滚动位置
            int position = gridLayoutManager.findFirstVisibleItemPosition();
            //改布局
            recyclerView.setLayoutManager(linearLayoutManager);
            // The adapter is set again after the manager swap so its views are rebuilt in the new
            // layout mode.
            recyclerView.setAdapter(adapter);
            //复原滚动点位
            ScrollHelper.restorePosition(linearLayoutManager, recyclerView, position);
            adapter.notifyDataSetChanged();

        } else if (view.getId() == R.id.image_linear) {
            //切换布局按钮
            LocalStore localStore = new LocalStore(getActivity(), "manager");
            // The list icon switches back to the grid, and false is stored for this pid and
            // category.
            localStore.put(pid + "isDefault" + category, false);
            gridButton.setVisibility(View.VISIBLE);
            linearButton.setVisibility(View.GONE);
            adapter.setLayoutMode(0);
            //记录滚动位置
            int position = linearLayoutManager.findFirstVisibleItemPosition();
            //改布局
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);
            //复原滚动点位
            ScrollHelper.restorePosition(gridLayoutManager, recyclerView, position);
            // Rebinds every row so each item is drawn in grid mode 0.
            adapter.notifyDataSetChanged();

        }
    }
}
