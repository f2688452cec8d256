/*
 * Styles TextView text with spans. highlightMiddle paints all but the first and last three
 * characters white on black. appendCopyLink colours the first five characters black and appends a
 * purple "|点我复制" link that copies linkText and records it under "appCopy", the key
 * ClipboardWatcher reads so that the app ignores its own copies.
 */
package com.xk.span.zutuan.helper;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CountdownHelper {
    // 高亮某部分文字
    public void highlightMiddle(Context context, final String s, TextView textView) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(s);
        // 设置部分背景色
        BackgroundColorSpan bgColorSpan = new BackgroundColorSpan(Color.parseColor("#000000"));
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
        try {
            // Example: for "ABC1234XYZ" (length 10) the spans cover indices 3 to 7, highlighting
            // "1234". With fewer than six characters the end falls before the start, setSpan
            // throws, and the empty catch leaves the TextView unchanged.
            spannable.setSpan(bgColorSpan , 3 , s.length() - 3 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(foregroundColorSpan , 3 , s.length() - 3 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }catch (Exception e){

        }

    }

    // 复制链接
    public void appendCopyLink(final Context context, final String string, final String linkText, TextView textView){
        // The string must hold at least five characters, because the black span below ends at
        // index 5 and setSpan throws otherwise; nothing here catches that.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(string);
        SpannableString spannableString = new SpannableString("|点我复制");
        // 黑色前缀
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLACK);
        // 紫色后缀
        ForegroundColorSpan purpleSpan = new ForegroundColorSpan(Color.parseColor("#724FCE"));
        // 前5个字符设为黑色
        spannableStringBuilder.setSpan(foregroundColorSpan, 0,5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan copySpan = new ClickableCopySpan(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Toast.makeText(context, "文本复制成功", Toast.LENGTH_SHORT).show();
                    ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);   // 复制到剪切板
                    // Appending "" turns a null linkText into the text "null".
                    cmb.setText(linkText+"");
                    new LocalStore(context, "appCopy").put("appCopy",linkText);}  // 记录本应用复制的文本
        });
        spannableString.setSpan(copySpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(purpleSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(spannableString);
        textView.setText(spannableStringBuilder);
        // LinkMovementMethod is what routes taps to a ClickableSpan; without it the appended link
        // would not react.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * 用来实现在TextView中局部文字填充ClickableSpan，并设置点击事件
     */
    class ClickableCopySpan extends ClickableSpan implements View.OnClickListener {
        // 直接定义成 点击的事件监听
        private final View.OnClickListener mListener;

        /**
         * Wraps a plain OnClickListener so that a click on the span runs the listener's code.
         */
        public ClickableCopySpan(View.OnClickListener mListener) {
            this.mListener = mListener;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Takes the paint's link colour and drops the underline that ClickableSpan draws by
            // default.
            ds.setColor(ds.linkColor);       // 设置颜色
            ds.setUnderlineText(false);      // 取消下划线
        }
    }


}
