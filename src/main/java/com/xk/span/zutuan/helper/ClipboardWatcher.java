/*
 * Checks the clipboard once, at construction, and hands newly copied text to
 * CopiedTextHandler.checkText. Text is skipped when it is empty or when it equals the last text
 * this app copied itself, which CountdownHelper's copy link stores under "appCopy". It is also
 * skipped when it equals the last text already checked, saved under "copyText" afterwards.
 */
package com.xk.span.zutuan.helper;

import android.content.ClipboardManager;
import android.content.Context;

import com.xk.span.zutuan.common.CopiedTextHandler;

public class ClipboardWatcher {
    public ClipboardWatcher(Context context) {

        LocalStore checkedStore = new LocalStore(context, "copyText");   //检测过的字符串

        LocalStore appCopy = new LocalStore(context, "appCopy");
        String appCopyText = appCopy.getString("appCopy");
        //获取剪贴板管理器：
        ClipboardManager clips = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 获取剪贴板的剪贴数据集
        if (clips.getPrimaryClip() != null) {

            // 从数据集中获取（粘贴）第一条文本数据
            CharSequence text = clips.getPrimaryClip().getItemAt(0).getText();
            if (text != null && !text.toString().isEmpty()) {
                if (!text.toString().equals(appCopyText)) {
                    // Only the most recent checked string is kept, so switching back and forth
                    // between two clips makes each one be checked again.
                    if (checkedStore.getString("copyText") == null || !checkedStore.getString("copyText").equals(text.toString())) {
                        // 检测一次后之字符串就不会第二次检测，以防多处重复
                        new CopiedTextHandler(context).checkText(text.toString());
                        checkedStore.put("copyText", text.toString());
                    }
                }
            }

        }
    }
}
