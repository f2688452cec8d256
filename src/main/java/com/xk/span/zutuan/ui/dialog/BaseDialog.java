/*
 * Dialog base using the dialog theme, stretched to full width with content height and the shared
 * animation; subclasses adjust the protected window further.
 */
package com.xk.span.zutuan.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;

import com.xk.span.zutuan.R;

public class BaseDialog extends Dialog {
    protected Window window;

    public BaseDialog(Context context) {
        super(context, R.style.dialog);
        window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialog_anim_style);
    }
}
