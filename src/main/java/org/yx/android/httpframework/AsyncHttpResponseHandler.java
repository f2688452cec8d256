/*
 * Subclasses implement onSuccess and may override onFailure. The default onFailure picks a string
 * resource by status and exception type and shows it as a short Toast, using the context that
 * AsyncHttpClient.get sets.
 */
package org.yx.android.httpframework;

import android.content.Context;
import android.widget.Toast;

import org.apache.http.Header;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Handles the answer of an {@link AsyncHttpClient} request on the main thread. By default a failure
 * shows the message for its cause.
 */
public abstract class AsyncHttpResponseHandler {
    /**
     * Package-private so that AsyncHttpClient can set it; it stays null until a get call, and the
     * Toast is skipped while it is null.
     */
    Context context;
    /**
     * Stored and returned through the accessors only; the default handling here never reads it.
     */
    private String charset = "UTF-8";

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        int message;
        // Any nonzero status means the server replied, so the exception type is only consulted for
        // status 0.
        if (statusCode != 0) {
            message = R.string.http_response_exception;
        } else if (error instanceof SocketTimeoutException) {
            message = R.string.http_connect_time_out;
        } else if (error instanceof UnknownHostException || error instanceof ConnectException) {
            message = R.string.network_exception;
        } else if (error instanceof SocketException) {
            message = R.string.socket_exception;
        } else {
            message = R.string.net_not_good;
        }
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }
}
