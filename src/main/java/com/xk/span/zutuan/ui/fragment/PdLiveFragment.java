/*
 * Shows a paged product list inside a lazily loaded fragment. It posts a built request body to one
 * of two endpoints and decodes the reply into item models. onCreateView finds the views, reads the
 * arguments written by newInstance and picks a grid or list layout; onLazyLoad then shows a
 * loading dialog and makes the first requestData call. Pull-to-refresh resets page to 1, load-more
 * increments it, and sort clicks change sortType before starting a refresh. Each request reads the
 * shared page, sortType, filterType, category and outId fields when it is built, and each reply is
 * applied on the handler, which updates hasMore, the footer and the list.
 */
package com.xk.span.zutuan.ui.fragment;

import okhttp3.Call;
import okhttp3.Response;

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
 * Serves as its own click listener for the sort buttons, popup entries and layout toggles, and as
 * the delegate that the refresh layout calls for pull-to-refresh and load-more.
 */
public class PdLiveFragment extends LazyFragment implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {
    protected RecyclerView recyclerView;
    protected BGARefreshLayout refreshLayout;
    protected RadioButton comprehensiveRadio;
    protected RadioButton salesRadio;
    protected RadioGroup filterGroup;
    protected ImageView gridButton;
    protected ImageView linearButton;
    protected AutoRelativeLayout changeLayout;
    protected ImageView backTopButton;
    protected View rootView;
    public LoadingDialog loadingDialog;
    /**
     * One-column manager for list mode; gridLayoutManager below has two columns. Both are built
     * once in initViews and swapped on the RecyclerView by the toggle buttons.
     */
    public CusGridLayoutManager linearLayoutManager;
    private CusGridLayoutManager gridLayoutManager;
    public AppConfig config;
    /**
     * Set from the size of the last page and true only when that page held 20 or more items. It
     * starts false, so load-more is refused until a full page has arrived.
     */
    private boolean hasMore;
    private ItemAdapter adapter;
    /**
     * Created at field initialization, so it posts to the looper of the thread that builds the
     * fragment; UI work from network callbacks and both refresh gestures goes through it.
     */
    private Handler handler = new Handler();
    public int filterType;
    public int category;
    private boolean isFirstLoad = true;
    /**
     * One-based page number sent with each request; reset to 1 on refresh, incremented on
     * load-more and stepped back when a later page comes back empty.
     */
    int page = 1;
    /**
     * Sort code sent with each request: 0 and 1 come from the default and sales choices, 2 and 3
     * from the two price entries, and 5 from the time entry.
     */
    int sortType = 0;
    //筛选弹窗
    private PopupWindow popupWindow;
    private View popupView;
    protected TextView textComprehensive, textTime, textAscending, textDescending;
    //outId
    public int outId;

    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        // Rebinds all rows whenever the page becomes visible again, redrawing from current adapter
        // data without a new request.
        if (isVisible) {
            //页面可见时刷新列表
            adapter.notifyDataSetChanged();
        }
    }

    //首次加载数据
    @Override
    protected void onLazyLoad() {
        // The dialog exists only after the first lazy load. requestData calls dismiss on every
        // path, so refresh or load-more must not run before this.
        loadingDialog = new LoadingDialog(getContext(), "玩命加载中...");

        loadingDialog.show();
        requestData();
    }

    //工厂方法
    public static PdLiveFragment newInstance(int filter, int cat, String paixuMethod, int id) {
        // These keys must match the reads in initViews; a missing int key reads back as 0, which
        // for outId selects the item endpoint.
        Bundle args = new Bundle();
        args.putInt("filter", filter);
        args.putInt("cat", cat);
        args.putString("paixu", paixuMethod);
        args.putInt("outId", id);
        PdLiveFragment fragment = new PdLiveFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //设置下拉刷新和加载更多
    private void initRefresh() {
        // Must run after initViews has found refreshLayout, otherwise the delegate and holder
        // would be set on a null field.
        refreshLayout.setDelegate(this);
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(getContext(), true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshLayout.setIsShowLoadingMoreView(true);
    }

    //下拉刷新
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        // The work runs 300 ms after the pull. Page is reset and the adapter cleared before
        // requestData, so the request asks for page 1 and the reply fills an empty list.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                adapter.clear();
                requestData();
            }
        }, 300);
    }

    //加载更多
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // Returning true keeps the load-more view showing until the response or failure path calls
        // endLoadingMore; when hasMore is false no request is made.
        if (hasMore) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Incremented before the request is built; if that page returns no items, the
                    // response handler decrements it so the next pull asks for the same page
                    // again.
                    page++;
                    requestData();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Held in fields so the callback can hand the same body to ResponseParser along with the
     * response; each requestData call overwrites both.
     */
    byte[] requestBody;
    String requestUrl;

    //请求数据
    private void requestData() {
        if (NetworkChecker.isNetworkAvailable(getContext())) {
            //构造请求url及其参数
            if (outId == 0) {
                //参数封装
                if (filterType == 0) {
                    // With outId 0 the item request is used. Its second argument is 4 when
                    // filterType is 0 and 0 otherwise, and filterType is passed as well.
                    requestBody = new ItemRequestBuilder(getActivity()).buildItemRequest(page, 4, category, sortType, filterType);
                } else {
                    requestBody = new ItemRequestBuilder(getActivity()).buildItemRequest(page, 0, category, sortType, filterType);
                }
                requestUrl = "http://api.shop.example/api/item";
            } else {
                // A non-zero outId uses the itemmid request with 5 as its second argument, passing
                // outId in the slot where the other branch passes category, and category last.
                requestBody = new ItemRequestBuilder(getActivity()).buildItemMidRequest(page, 5, outId, sortType, category);
                requestUrl = "http://api.shop.example/api/itemmid";
            }
            //网络加载数据
            HttpHelper.post(getContext(), requestBody, requestUrl, new HttpCallback() {

                public byte[] data;
                public List<Pid.ItemModel> items;

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    super.onResponse(call, response);
                    //解析数据
                    data = ResponseParser.parse(
                            getActivity(),
                            getContext(),
                            refreshLayout,
                            response,
                            requestBody);
                    //更新UI
                    if (data != null) {
                        // A null result from ResponseParser skips everything below. Otherwise the
                        // bytes are decoded as ShopInfoData, whose data list holds this page's
                        // items.
                        ShopInfor.ShopInfoData shopInfoData = ShopInfor.ShopInfoData.parseFrom(data);
                        items = shopInfoData.getDataList();
                        //更新UI
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                // A full page is taken as 20 items. For example, page 3 returning
                                // 12 items sets hasMore false, switches the footer to state 1 and
                                // still appends the 12 items.
                                if (items.size() < 20) {
                                    //没有更多数据时不能再加载
                                    hasMore = false;
                                    adapter.setFooterState(1);
                                    // An empty later page is not appended: page 4 returning 0
                                    // items steps page back to 3 and only ends load-more. An empty
                                    // page 1 falls through, refreshes the list and ends both
                                    // refresh states.
                                    if (page != 1 && items.size() == 0) {
                                        //恢复页数
                                        page--;
                                        //结束刷新
                                        refreshLayout.endLoadingMore();
                                        return;
                                    }
                                } else {
                                    //还有更多数据，可以继续上拉刷新
                                    hasMore = true;
                                    adapter.setFooterState(0);
                                }
                                //填充数据
                                adapter.addItems(items);
                                //绑定列表与回到顶部按钮
                                ListLayoutHelper.bindBackTop(recyclerView, gridLayoutManager, backTopButton, adapter);
                                //更新UI
                                adapter.notifyDataSetChanged();
                                //点击跳转
                                adapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, Pid.ItemModel model) {
                                        //是否有内部券
                                        boolean hasNeibuquan = model.getShowPrice() - model.getEHYPrice() > 1000;
                                        JumpRouter jumpRouter = new JumpRouter(getActivity());
                                        jumpRouter.jumpItemWithConfirm(getActivity(), hasNeibuquan, model);
                                    }
                                });
                                // Both end calls run on every success that reaches this point,
                                // whichever gesture started the request.
                                refreshLayout.endLoadingMore();
                                refreshLayout.endRefreshing();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed request toasts, then clears the dialog and both refresh states on
                    // the handler, so another pull can start.
                    super.onFailure(call, e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainApplication.appContext, "请稍后重试", Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                            refreshLayout.endLoadingMore();
                            refreshLayout.endRefreshing();
                        }
                    });
                }
            });
        } else {
            // With no network no request is sent; the dialog is dismissed and both refresh states
            // end, so the layout does not stay loading.
            loadingDialog.dismiss();
            Toast.makeText(MainApplication.appContext, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
            refreshLayout.endRefreshing();
            refreshLayout.endLoadingMore();
        }
    }

    //初始化控件
    private void initViews(View view) {
        // Views are looked up before any argument is read; the two radio buttons, the four popup
        // entries and both layout toggles all route to onClick.
        recyclerView = (RecyclerView) view.findViewById(R.id.recy_Inner);
        refreshLayout = (BGARefreshLayout) view.findViewById(R.id.BGA_refreshLayout);
        comprehensiveRadio = (RadioButton) view.findViewById(R.id.zonghe);
        comprehensiveRadio.setOnClickListener(this);
        salesRadio = (RadioButton) view.findViewById(R.id.xiaoliang);
        salesRadio.setOnClickListener(this);
        filterGroup = (RadioGroup) view.findViewById(R.id.filter_gp);
        gridButton = (ImageView) view.findViewById(R.id.image_grid);
        gridButton.setOnClickListener(this);
        linearButton = (ImageView) view.findViewById(R.id.image_linear);
        linearButton.setOnClickListener(this);
        changeLayout = (AutoRelativeLayout) view.findViewById(R.id.change_layout);
        backTopButton = (ImageView) view.findViewById(R.id.back_top);
        //筛选弹窗
        popupView = getActivity().getLayoutInflater().inflate(R.layout.filter_popup, null);
        // The popup is built once and reused. The true argument makes it focusable, and with
        // outside touch enabled and a background drawable set, a tap outside dismisses it.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        textComprehensive = (TextView) popupView.findViewById(R.id.text_zh);
        textComprehensive.setOnClickListener(this);
        textTime = (TextView) popupView.findViewById(R.id.text_time);
        textTime.setOnClickListener(this);
        textAscending = (TextView) popupView.findViewById(R.id.text_ascending);
        textAscending.setOnClickListener(this);
        textDescending = (TextView) popupView.findViewById(R.id.text_descending);
        textDescending.setOnClickListener(this);
        // The default and sales strings check their radio buttons. The price-ascending string
        // labels the first radio with the popup's ascending text and sets 2. Any other non-null
        // string takes the descending text and 3, and a null argument checks the first radio and
        // leaves sortType at 0.
        String paixu = getArguments().getString("paixu");
        //获取排序方式
        if (paixu != null) {
            if (paixu.equals("默认排序")) {
                filterGroup.check(R.id.zonghe);
                sortType = 0;
            } else if (paixu.equals("销量从多到少")) {
                filterGroup.check(R.id.xiaoliang);
                sortType = 1;
            } else if (paixu.equals("价格从低到高")) {
                comprehensiveRadio.setText(textAscending.getText());
                comprehensiveRadio.setChecked(true);
                sortType = 2;
            } else {
                comprehensiveRadio.setText(textDescending.getText());
                comprehensiveRadio.setChecked(true);
                sortType = 3;
            }
        } else {
            filterGroup.check(R.id.zonghe);
        }
        //获取筛选类型
        filterType = getArguments().getInt("filter");
        //分类
        category = getArguments().getInt("cat");
        //outId
        outId = getArguments().getInt("outId");
        config = new AppConfig(getActivity());
        LocalStore localStore = new LocalStore(getActivity(), "pdLive");
        // The key joins filterType, "isDefault" and category, so filterType 2 with category 7
        // gives "2isDefault7" and each pair remembers its own layout; true means the one-column
        // list.
        boolean isLinearDefault = localStore.getBoolean(filterType + "isDefault" + category);
        gridLayoutManager = new CusGridLayoutManager(getActivity(), 2);
        linearLayoutManager = new CusGridLayoutManager(getActivity(), 1);
        adapter = new ItemAdapter();
        adapter.setContext(getActivity());
        // Layout mode 0 goes with the two-column manager and 1 with the one-column manager. In
        // grid mode only gridButton shows, and tapping it switches to the list.
        if (!isLinearDefault) {
            recyclerView.setLayoutManager(gridLayoutManager);
            adapter.setLayoutMode(0);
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

    @Nullable
    //实例化视图
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews must run before initRefresh, which depends on the refreshLayout field that
        // initViews fills.
        rootView = inflater.inflate(R.layout.frag_inner, null, false);
        initViews(rootView);
        initRefresh();
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The first radio only opens or closes the sort popup; the order changes only when a popup
        // entry is clicked.
        if (view.getId() == R.id.zonghe) {
            if (!popupWindow.isShowing()) {
                popupWindow.showAsDropDown(view);
            } else {
                popupWindow.dismiss();
            }
        } else if (view.getId() == R.id.xiaoliang) {
            // sortType is changed before beginRefreshing() runs, so any request built afterward
            // carries the new order.
            sortType = 1;
            adapter.clear();
            refreshLayout.beginRefreshing();
        } else if (view.getId() == R.id.text_time) {
            comprehensiveRadio.setText(textTime.getText());
            popupWindow.dismiss();
            sortType = 5;
            adapter.clear();
            refreshLayout.beginRefreshing();
        } else if (view.getId() == R.id.text_zh) {
            comprehensiveRadio.setText(textComprehensive.getText());
            popupWindow.dismiss();
            sortType = 0;
            adapter.clear();
            refreshLayout.beginRefreshing();
        } else if (view.getId() == R.id.text_ascending) {
            comprehensiveRadio.setText(textAscending.getText());
            popupWindow.dismiss();
            sortType = 2;
            adapter.clear();
            refreshLayout.beginRefreshing();
        } else if (view.getId() == R.id.text_descending) {
            comprehensiveRadio.setText(textDescending.getText());
            popupWindow.dismiss();
            sortType = 3;
            adapter.clear();
            refreshLayout.beginRefreshing();
        } else if (view.getId() == R.id.image_grid) {
            // Saves true under the same key that initViews reads, so this filter and category open
            // in the list layout next time.
            LocalStore localStore = new LocalStore(getActivity(), "pdLive");
            localStore.put(filterType + "isDefault" + category, true);
            gridButton.setVisibility(View.GONE);
            linearButton.setVisibility(View.VISIBLE);
            adapter.setLayoutMode(1);
            // The first visible position is read from the outgoing manager before the swap, then
            // ScrollHelper moves the new manager there; item 6 at the top of the grid stays near
            // the top of the list.
            int pos = gridLayoutManager.findFirstVisibleItemPosition();
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);
            ScrollHelper.restorePosition(linearLayoutManager, recyclerView, pos);
            adapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.image_linear) {
            LocalStore localStore = new LocalStore(getActivity(), "pdLive");
            // Reverse of the branch above: it stores false, shows the two-column grid and keeps
            // the first visible item in place.
            localStore.put(filterType + "isDefault" + category, false);
            gridButton.setVisibility(View.VISIBLE);
            linearButton.setVisibility(View.GONE);
            adapter.setLayoutMode(0);
            int pos = linearLayoutManager.findFirstVisibleItemPosition();
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);
            ScrollHelper.restorePosition(gridLayoutManager, recyclerView, pos);
            adapter.notifyDataSetChanged();
        }
    }
}
