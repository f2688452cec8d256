/*
 * OkHttp Callback whose defaults only log the request URL with the failure or the HTTP status;
 * both run on an OkHttp worker thread, so subclasses must post UI work to the main thread.
 */
package com.xk.span.zutuan.helper;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The callback of the app's server requests; subclasses override what they handle.
 */
public class HttpCallback implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {
        Log.d("HttpCallback", call.request().url() + " failed: " + e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.d("HttpCallback", call.request().url() + " answered " + response.code());
    }
}
