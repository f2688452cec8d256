/*
 * Shows one page after another of goods search results for the keyword passed in the fragment
 * arguments, in a refreshable list that can switch between two columns and one column.
 * onCreateView binds the views, creates the adapter, layout managers and loading dialog, fires the
 * first request, and only then hooks up the refresh layout. Every request goes through loadData,
 * which reads the shared page and sortType fields; pull-to-refresh, load-more and the sort
 * controls change those fields first. Network callbacks post back through mainHandler, where they
 * fill the adapter and close the loading dialog and the refresh states. An empty first page sends
 * the same keyword on to SearchResultActivity with tag "api".
 */
package com.xk.span.zutuan.ui.fragment;

import okhttp3.Response;
import okhttp3.Call;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;

import com.google.gson.Gson;
import com.xk.span.zutuan.MainApplication;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.adapter.SearchResultAdapter;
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
import com.xk.span.zutuan.common.ListLayoutHelper;
import com.xk.span.zutuan.common.LoadingDialog;
import com.xk.span.zutuan.model.GoodsSearchData;
import com.xk.span.zutuan.ui.activity.SearchResultActivity;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppResultFragment extends Fragment implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {
    public SearchResultAdapter goodsAdapter;
    public CusGridLayoutManager twoColumnLayoutManager;
    public CusGridLayoutManager singleColumnLayoutManager;

    protected View rootView;
    protected RadioButton comprehensiveSortButton;
    protected RadioButton salesSortButton;
    protected RadioGroup filterGroup;
    protected ImageView gridModeButton;
    protected ImageView linearModeButton;
    protected AutoRelativeLayout changeLayout;
    protected AutoLinearLayout filterTopLayout;
    protected RecyclerView resultRecyclerView;
    protected BGARefreshLayout refreshLayout;
    protected ImageView backTopButton;
    protected AutoRelativeLayout relativeLayout;
    protected TextView comprehensiveSortText;
    protected TextView timeSortText;
    protected TextView ascendingSortText;
    protected TextView descendingSortText;
    private PopupWindow filterPopup;
    private View popupView;
    private boolean firstLoad = true;
    /**
     * Bound to the looper of the thread that constructs the fragment. The OkHttp callbacks post
     * through it so that adapter, view and dialog changes run there rather than on the network
     * thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Set after each successful page. A page of 20 or more items keeps it true; a shorter page
     * sets it false, and load-more then stops asking for data.
     */
    public boolean hasMore = true;

    /**
     * 1-based page number sent with each request. A refresh resets it to 1 and a load-more adds
     * one. A failed or empty later page takes it back, so the next load-more asks for the same
     * page again.
     */
    int page = 1;
    private String keyword;
    /**
     * Sort code sent with each request; onClick sets it from the chosen sort control before a
     * refresh.
     */
    int sortType = 0;

    public AppConfig config;

    List<String> keywords = new ArrayList<>();

    /**
     * Created and shown in bindViews. Every path that ends a loadData call dismisses it.
     */
    LoadingDialog loadingDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_searcheapp, null, false);
        // bindViews must run before loadData, because loadData uses the adapter, refresh layout
        // and loading dialog that it creates.
        bindViews(rootView);
        loadData();
        setupRefresh();
        return rootView;
    }

    /**
     * loadData reads "key" back from these arguments on every call, so the fragment has to be
     * created through this factory for getArguments() to hold the keyword.
     */
    public static AppResultFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key",key);
        AppResultFragment fragment = new AppResultFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The true flag lets the holder show a loading-more view, and setIsShowLoadingMoreView turns
     * on the footer that onBGARefreshLayoutBeginLoadingMore drives.
     */
    private void setupRefresh() {
        refreshLayout.setDelegate(this);

        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(getContext(), true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshLayout.setIsShowLoadingMoreView(true);
    }

    /**
     * Waits 300 ms, then restarts from page 1 with an empty adapter, so the new first page
     * replaces the old list rather than adding to it.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                goodsAdapter.clear();
                loadData();
            }
        }, 300);
    }

    /**
     * The return value tells the refresh layout whether a load-more began. When hasMore is false
     * it returns false and sends no request, so the layout can end its loading state at once.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        boolean canLoadMore = false;
        if(hasMore) {
            canLoadMore = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    page++;
                    loadData();}
            });
        }
        return canLoadMore;
    }

    /**
     * Each completion path ends both the refresh and the load-more states and dismisses the
     * dialog, because the same method serves the first load, pull-to-refresh and load-more.
     */
    private void loadData() {
        // The keyword is read again on every call, so every page and every sort uses the same
        // search term.
        keyword = getArguments().getString("key");
        // A special keyword shows the current pid in a dialog with a copy button
        if (keyword.equals("@+7777")) {
            loadingDialog.dismiss();
            Dialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.show();
            Window window = alertDialog.getWindow();
            window.setContentView(R.layout.dialog_pid);
            final TextView pid =(TextView)window.findViewById(R.id.text_ptpid);
            TextView copy = (TextView)window.findViewById(R.id.copy_ptpid);
            // A new AppConfig is built for the text and again inside the click handler. The copied
            // value is also saved under "appCopy" in a LocalStore of that name.
            pid.setText(new AppConfig(getActivity()).androidPid);
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(),"复制成功",Toast.LENGTH_SHORT).show();
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(new AppConfig(getActivity()).androidPid);
                    LocalStore appCopyStore = new LocalStore(getActivity(), "appCopy");
                    appCopyStore.put("appCopy", new AppConfig(getActivity()).androidPid);
                }
            });
        } else {
            // With no activity attached or no network, control falls through to the code below,
            // which shows the toast only to an attached fragment. The return after posting the
            // request is what skips it.
            if (getActivity() != null) {
                if (NetworkChecker.isNetworkAvailable(getActivity())) {
                    // The request body carries the keyword, the current page and sortType, so
                    // changes to page or sortType must happen before this call.
                    final byte[] requestBody = new ItemRequestBuilder(getActivity())
                            .buildRequest(keyword, page, sortType);
                    HttpHelper.post(getActivity(), requestBody,
                            "http://app.shop.example/api/search", new HttpCallback() {
                                public byte[] responseBody;

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    super.onFailure(call, e);
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A failed later page is asked for again by the next
                                            // load-more.
                                            if (page != 1) {
                                                page--;
                                            }
                                            loadingDialog.dismiss();
                                            refreshLayout.endRefreshing();
                                            refreshLayout.endLoadingMore();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    super.onResponse(call, response);
                                    // When the parser yields null, this callback does nothing
                                    // more: no items are added and the refresh states are not
                                    // ended here.
                                    responseBody = ResponseParser.parse(getActivity(), getContext(), refreshLayout, response, requestBody);
                                    if (responseBody != null) {
                                        String respBody = new String(responseBody);
                                        Gson gson = new Gson();
                                        GoodsSearchData goodsSearchData =
                                                gson.fromJson(respBody, GoodsSearchData.class);
                                        final List<GoodsSearchData.ResultBean.ItemsBean> items =
                                                goodsSearchData.getResult().getItems();
                                        // Only an empty first page leaves this screen. After a
                                        // 1000 ms delay it hides the filter bar, starts
                                        // SearchResultActivity with the same key and tag "api",
                                        // and finishes the host activity. An empty later page is
                                        // handled in the other branch.
                                        if (items.size() == 0 && page == 1) {
                                            mainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(MainApplication.getAppContext(), "站内无此商品，自动为您推荐全网搜索", Toast.LENGTH_SHORT).show();
                                                    filterTopLayout.setVisibility(View.GONE);
                                                    Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                                                    intent.putExtra("tag", "api");
                                                    intent.putExtra("key", keyword);
                                                    startActivity(intent);
                                                    getActivity().finish();
                                                    loadingDialog.dismiss();
                                                    refreshLayout.endRefreshing();
                                                    refreshLayout.endLoadingMore();
                                                }
                                            }, 1000);
                                        } else {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Examples: 20 items on page 3 keep hasMore true
                                                    // with footer state 0. 12 items on page 1 set
                                                    // hasMore false with footer state 1, and those 12
                                                    // are still added. 0 items on page 2 go to the
                                                    // branch below.
                                                    if (items.size() >= 20 && (page == 1 || items.size() != 0)) {
                                                        hasMore = true;
                                                        goodsAdapter.setFooterState(0);
                                                    } else {
                                                        hasMore = false;
                                                        goodsAdapter.setFooterState(1);
                                                        // An empty later page takes page back to 1 less and
                                                        // ends only the load-more state. It returns before
                                                        // adding items or dismissing the dialog.
                                                        if (page != 1 && items.size() == 0) {
                                                            page--;
                                                            refreshLayout.endLoadingMore();
                                                            return;
                                                        }
                                                    }
                                                    goodsAdapter.addItems(items);
                                                    ListLayoutHelper.bindBackTop(resultRecyclerView,
                                                            twoColumnLayoutManager, backTopButton, goodsAdapter);
                                                    goodsAdapter.notifyDataSetChanged();
                                                    // The click listener is set again after each page.
                                                    // Each click opens the clicked item through
                                                    // JumpRouter.
                                                    goodsAdapter.setOnItemClickListener(
                                                            new SearchResultAdapter.SearchItemClickListener() {
                                                                @Override
                                                                public void onItemClick(View view, GoodsSearchData.ResultBean.ItemsBean clickedGoodsItem) {
                                                                    new JumpRouter(getActivity()).jumpGoodsSearch(getActivity(), clickedGoodsItem);
                                                                }
                                                            });
                                                    loadingDialog.dismiss();
                                                    refreshLayout.endRefreshing();
                                                    refreshLayout.endLoadingMore();
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                    return;
                }
            }
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
            }
            // Reached when no activity is attached or the network is down. It closes every loading
            // state so the list does not stay stuck in a spinner.
            loadingDialog.dismiss();
            refreshLayout.endRefreshing();
            refreshLayout.endLoadingMore();
        }
    }

    /**
     * Sort codes sent as sortType: text_zh 0, xiaoliang 1, text_ascending 2, text_descending 3,
     * text_time 5. Each choice clears the adapter before calling beginRefreshing() on the refresh
     * layout.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.zonghe) {
            // The sort button only toggles the drop-down of sort choices and changes sortType only
            // through those choices. The sales button sets code 1 directly.
            if (!filterPopup.isShowing()) {
                filterPopup.showAsDropDown(v);
            }
            else {
                filterPopup.dismiss();
            }
        } else if (v.getId() == R.id.xiaoliang) {
            sortType = 1;
            goodsAdapter.clear();
            refreshLayout.beginRefreshing();
        } else if (v.getId() == R.id.text_zh) {
            comprehensiveSortButton.setText(comprehensiveSortText.getText());
            filterPopup.dismiss();
            sortType = 0;
            goodsAdapter.clear();
            refreshLayout.beginRefreshing();
        } else if (v.getId() == R.id.text_time) {
            comprehensiveSortButton.setText(timeSortText.getText());
            filterPopup.dismiss();
            sortType = 5;
            goodsAdapter.clear();
            refreshLayout.beginRefreshing();
        } else if (v.getId() == R.id.text_ascending) {
            comprehensiveSortButton.setText(ascendingSortText.getText());
            filterPopup.dismiss();
            sortType = 2;
            goodsAdapter.clear();
            refreshLayout.beginRefreshing();
        } else if (v.getId() == R.id.text_descending) {
            comprehensiveSortButton.setText(descendingSortText.getText());
            filterPopup.dismiss();
            sortType = 3;
            goodsAdapter.clear();
            refreshLayout.beginRefreshing();
        } else if (v.getId() == R.id.image_grid) {
            // The image_grid button switches to the single-column manager with adapter mode 1,
            // stores "isDefault" true, and swaps its own visibility with image_linear. bindViews
            // reads that flag on the next start.
            LocalStore searchAPPLayoutStore = new LocalStore(getActivity(), "SearchAPP");
            searchAPPLayoutStore.put("isDefault", true);
            // The first visible position is read from the outgoing manager before the swap, so
            // ScrollHelper can return the new layout to the same item.
            int position = twoColumnLayoutManager.findFirstVisibleItemPosition();
            gridModeButton.setVisibility(View.GONE);
            linearModeButton.setVisibility(View.VISIBLE);
            resultRecyclerView.setLayoutManager(singleColumnLayoutManager);
            goodsAdapter.setLayoutMode(1);
            // The adapter is set again after the layout manager change, and notifyDataSetChanged
            // rebinds the rows in the new mode.
            resultRecyclerView.setAdapter(goodsAdapter);
            ScrollHelper.restorePosition(singleColumnLayoutManager, resultRecyclerView, position);
            goodsAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.image_linear) {
            LocalStore searchAPPLayoutStore = new LocalStore(getActivity(), "SearchAPP");
            searchAPPLayoutStore.put("isDefault", false);
            int position = singleColumnLayoutManager.findFirstVisibleItemPosition();
            gridModeButton.setVisibility(View.VISIBLE);
            linearModeButton.setVisibility(View.GONE);
            goodsAdapter.setLayoutMode(0);
            resultRecyclerView.setLayoutManager(twoColumnLayoutManager);
            resultRecyclerView.setAdapter(goodsAdapter);
            ScrollHelper.restorePosition(twoColumnLayoutManager, resultRecyclerView, position);
            goodsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Also builds the sort popup, the adapter, both layout managers and the loading dialog, and
     * picks the starting layout from the stored "isDefault" flag. Everything else in this class
     * relies on these objects.
     */
    private void bindViews(View rootView) {
        comprehensiveSortButton = (RadioButton) rootView.findViewById(R.id.zonghe);
        comprehensiveSortButton.setOnClickListener(this);
        salesSortButton = (RadioButton) rootView.findViewById(R.id.xiaoliang);
        salesSortButton.setOnClickListener(this);
        filterGroup = (RadioGroup) rootView.findViewById(R.id.filter_gp);
        gridModeButton = (ImageView) rootView.findViewById(R.id.image_grid);
        gridModeButton.setOnClickListener(this);
        linearModeButton = (ImageView) rootView.findViewById(R.id.image_linear);
        linearModeButton.setOnClickListener(this);
        changeLayout = (AutoRelativeLayout) rootView.findViewById(R.id.change_layout);
        filterTopLayout = (AutoLinearLayout) rootView.findViewById(R.id.filter_top);
        resultRecyclerView = (RecyclerView) rootView.findViewById(R.id.searchApp_recy);
        refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.BGA_refreshLayout);
        backTopButton = (ImageView) rootView.findViewById(R.id.back_top);
        relativeLayout = (AutoRelativeLayout) rootView.findViewById(R.id.relative);
        popupView = getActivity().getLayoutInflater().inflate(R.layout.filter_popup, null);
        filterPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        filterPopup.setTouchable(true);
        filterPopup.setOutsideTouchable(true);
        // Setting a background drawable, even an empty one, is needed for outside touches to
        // dismiss the popup on older platform versions.
        filterPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        comprehensiveSortText = (TextView) popupView.findViewById(R.id.text_zh);
        comprehensiveSortText.setOnClickListener(this);
        timeSortText = (TextView) popupView.findViewById(R.id.text_time);
        timeSortText.setOnClickListener(this);
        ascendingSortText = (TextView) popupView.findViewById(R.id.text_ascending);
        ascendingSortText.setOnClickListener(this);
        descendingSortText = (TextView) popupView.findViewById(R.id.text_descending);
        descendingSortText.setOnClickListener(this);
        // The sort group and sortType both start at the comprehensive choice, code 0, so the first
        // request matches the checked button.
        filterGroup.check(R.id.zonghe);
        sortType = 0;

        config = new AppConfig(getActivity());

        LocalStore searchAPPLayoutStore = new LocalStore(getActivity(), "SearchAPP");
        boolean isDefault = searchAPPLayoutStore.getBoolean("isDefault");
        goodsAdapter = new SearchResultAdapter();
        goodsAdapter.setContext(getActivity());
        twoColumnLayoutManager = new CusGridLayoutManager(getActivity(), 2);
        singleColumnLayoutManager = new CusGridLayoutManager(getActivity(), 1);
        resultRecyclerView.setAdapter(goodsAdapter);
        // A false flag gives two columns with adapter mode 0 and the grid button showing. A true
        // flag gives one column with mode 1 and the linear button showing. This matches the state
        // that the layout buttons in onClick leave behind.
        if(!isDefault) {
            goodsAdapter.setLayoutMode(0);
            resultRecyclerView.setLayoutManager(twoColumnLayoutManager);
            gridModeButton.setVisibility(View.VISIBLE);
            linearModeButton.setVisibility(View.GONE);
        } else {
            goodsAdapter.setLayoutMode(1);
            resultRecyclerView.setLayoutManager(singleColumnLayoutManager);
            gridModeButton.setVisibility(View.GONE);
            linearModeButton.setVisibility(View.VISIBLE);
        }
        resultRecyclerView.setAdapter(goodsAdapter);
        loadingDialog = new LoadingDialog(getActivity(),"正在加载中");
        loadingDialog.show();
    }

}
