/*
 * One OkHttpClient, owned by the single instance, runs each GET asynchronously. The response is
 * read fully on OkHttp's thread and its headers are copied into Apache Header objects. The result
 * is then posted to the main looper, so the handler's methods always run on the main thread. A 2xx
 * reply goes to onSuccess; any other status or an I/O error goes to onFailure.
 */
package org.yx.android.httpframework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's shared HTTP helper: {@link #getInstance()} is the one instance,
 * {@link #get(Context, String, AsyncHttpResponseHandler)} a GET whose result reaches the handler on
 * the main thread.
 */
public class AsyncHttpClient {
    private static final AsyncHttpClient INSTANCE = new AsyncHttpClient();
    /**
     * One client serves every call, so all requests share its connection pool and its threads.
     */
    private final OkHttpClient client = new OkHttpClient();

    public static AsyncHttpClient getInstance() {
        return INSTANCE;
    }

    public void get(Context context, String url, final AsyncHttpResponseHandler responseHandler) {
        // The application context is stored rather than the caller's, so the handler's failure
        // Toast does not hold on to an activity.
        responseHandler.context = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().get().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Status 0 with no headers and no body marks a failure before any reply
                        // arrived, and the handler's onFailure then picks its message by the
                        // exception's type.
                        responseHandler.onFailure(0, null, null, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final boolean ok = response.isSuccessful();
                // Read on the network thread, so the main thread never does I/O; the whole body is
                // held in memory.
                final byte[] body = response.body().bytes();
                Headers headers = response.headers();
                final Header[] result = new Header[headers.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = new BasicHeader(headers.name(i), headers.value(i));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            responseHandler.onSuccess(code, result, body);
                        } else {
                            // A non-2xx reply counts as a failure that carries its status, headers
                            // and body, together with an IOException naming the code, such as
                            // "HTTP 404".
                            responseHandler.onFailure(code, result, body, new IOException("HTTP " + code));
                        }
                    }
                });
            }
        });
    }
}
