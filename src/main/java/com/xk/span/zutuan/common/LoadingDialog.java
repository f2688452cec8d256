/*
 * A ProgressDialog preset with the given message that a touch outside doesn't close; the back key
 * can still cancel it.
 */
package com.xk.span.zutuan.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal "loading" message, shown with show() and closed with dismiss().
 */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setCanceledOnTouchOutside(false);
    }
}
