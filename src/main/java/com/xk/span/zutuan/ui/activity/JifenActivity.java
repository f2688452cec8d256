/*
 * Builds two titled lists, one for each adapter, then sends two POST requests. Each protobuf reply
 * is parsed on the callback thread and handed to the main thread through handler, where the
 * matching adapter gets the rows and is told to redraw. The two requests are independent, so
 * either list may fill first, and a failure in one leaves the other untouched. Both requests go
 * through request, which adds the list's URL and the stored openid as headers.
 */
package com.xk.span.zutuan.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xk.span.zutuan.BaseActivity;
import com.xk.span.zutuan.adapter.ExchangeAdapter;
import com.xk.span.zutuan.adapter.OrderAdapter;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.helper.HttpCallback;
import com.xk.span.zutuan.helper.PrefUtil;
import com.xk.span.zutuan.helper.net.HttpHelper;
import com.xk.span.zutuan.helper.request.ItemRequestBuilder;

import java.io.IOException;
import java.util.HashMap;

import model.ExchangeList;
import model.OrderList;
import okhttp3.Call;
import okhttp3.Response;

/**
 * The points page: the user's order records and exchange records from the server.
 */
public class JifenActivity extends BaseActivity {
    static final String ORDER_URL = "http://app.backend.example/api/appset/orderlist";
    static final String EXCHANGE_URL = "http://app.backend.example/api/appset/exchangelist";
    /**
     * Created during field initialization on the main thread, so anything posted to it runs on the
     * main looper, where adapters and views may be changed.
     */
    private final Handler handler = new Handler();
    OrderAdapter orderAdapter;
    ExchangeAdapter exchangeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderAdapter = new OrderAdapter(this);
        exchangeAdapter = new ExchangeAdapter(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        addList(layout, "订单记录", orderAdapter);
        addList(layout, "兑换记录", exchangeAdapter);
        setContentView(layout);

        request(ORDER_URL, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Parsing runs off the main thread. A body that is not valid OrderListData throws
                // out of onResponse, and the order list then stays empty.
                final OrderList.OrderListData data = OrderList.OrderListData.parseFrom(response.body().bytes());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        orderAdapter.addOrders(data.getResultList());
                        // notifyDataSetChanged has to follow the change so that the ListView reads
                        // the adapter again.
                        orderAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        request(EXCHANGE_URL, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The same rule holds as for orders: an unparsable body throws here, and only the
                // exchange list stays empty.
                final ExchangeList.ExchangeListData data = ExchangeList.ExchangeListData.parseFrom(response.body().bytes());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        exchangeAdapter.addItems(data.getResultList());
                        exchangeAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void addList(LinearLayout layout, String title, BaseAdapter adapter) {
        TextView titleText = new TextView(this);
        titleText.setText(title);
        layout.addView(titleText);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        // Each list gets height 0 with weight 1, so the two lists share the height left over by
        // the titles equally.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * The list's URL travels in a header named url, and both lists post the body that
     * buildExchangeRequest builds.
     */
    private void request(String url, HttpCallback callback) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("url", url);
        // When no openid is stored, the default "1" is sent instead.
        headers.put("openid", PrefUtil.get(this, PrefKeys.LoginKeys.STRING_OPENID.key, "1",
                PrefKeys.LoginKeys.STRING_OPENID.fileName));
        HttpHelper.post(new ItemRequestBuilder(this).buildExchangeRequest(), headers, callback);
    }
}
