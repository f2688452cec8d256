/*
 * Sends protobuf bytes as POST bodies through one shared OkHttpClient, so all calls share its
 * connection pool; enqueue returns at once and the answer later goes to the given HttpCallback.
 */
package com.xk.span.zutuan.helper.net;

import android.content.Context;

import com.xk.span.zutuan.helper.HttpCallback;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts the app's protobuf requests to its server. The answer reaches the callback off the main
 * thread.
 */
public class HttpHelper {
    static final MediaType PROTOBUF = MediaType.parse("application/x-protobuf");
    private static final OkHttpClient client = new OkHttpClient();

    public static void post(Context context, byte[] data, String url, HttpCallback callback) {
        client.newCall(new Request.Builder().url(url).post(RequestBody.create(PROTOBUF, data)).build())
                .enqueue(callback);
    }

    /**
     * Posts to the address under "url" in headers; every header goes with the request.
     */
    public static void post(byte[] data, Map<String, String> headers, HttpCallback callback) {
        // Without a "url" entry this gets null, and Request.Builder throws on a null address.
        Request.Builder builder = new Request.Builder().url(headers.get("url"))
                .post(RequestBody.create(PROTOBUF, data));
        // The "url" entry is sent as a header as well; header() replaces any earlier value, so
        // each name appears only once.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        client.newCall(builder.build()).enqueue(callback);
    }
}
