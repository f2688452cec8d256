/*
 * Wraps the app's small dialogs and intents: an offer to search clipboard text, the share sheet, a
 * service contact dialog, a download prompt, exchange-code notices and video playback. Instance
 * methods use the Context given at construction, while the static ones take an Activity per call.
 * Every copy the app makes goes through copy, which also records the text so the clipboard watch
 * can tell it apart from text copied elsewhere.
 */
package com.xk.span.zutuan.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.xk.span.zutuan.R;
import com.xk.span.zutuan.helper.AppConfig;
import com.xk.span.zutuan.helper.LocalStore;
import com.xk.span.zutuan.ui.activity.SearchResultActivity;
import com.xk.span.zutuan.ui.dialog.ShareDialog;

import java.io.File;

/**
 * Acts on copied text and on the app's service actions: clipboard search, sharing the app,
 * contacting service, the version check, exchange codes and the guide video.
 */
public class CopiedTextHandler {
    /** The share targets of ui.dialog.ShareDialog, in the order its clicks read them. */
    public static final int[] shareIcons = {R.drawable.qq, R.drawable.qzone, R.drawable.wechat, R.drawable.wechatmoments};
    /**
     * Labels match shareIcons index for index, so the two arrays must keep the same length and
     * order.
     */
    public static final String[] shareLabels = {"QQ", "QQ空间", "微信", "朋友圈"};

    /**
     * This must be an Activity context, because dialogs are shown with it, and startActivity from
     * a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws.
     */
    private final Context context;

    public CopiedTextHandler(Context context) {
        this.context = context;
    }

    /** Offers to search the goods for text that was copied outside the app. */
    public void checkText(final String text) {
        new AlertDialog.Builder(context)
                .setTitle("是否搜索该商品？")
                .setMessage(text)
                .setNegativeButton("取消", null)
                .setPositiveButton("搜索", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The search screen receives the copied text under "key" and the marker
                        // "app" under "tag".
                        Intent intent = new Intent(context, SearchResultActivity.class);
                        intent.putExtra("key", text);
                        intent.putExtra("tag", "app");
                        context.startActivity(intent);
                    }
                })
                .show();
    }

    public static String getCacheDirPath(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is not available, and then the
        // internal cache folder is used.
        return (dir != null ? dir : context.getCacheDir()).getPath();
    }

    public static void shareApp(Activity activity) {
        // The share title is the app name; the text, icon and link come from AppConfig's shareYu,
        // appIco and androidUrl fields.
        AppConfig config = new AppConfig(activity);
        ShareDialog dialog = new ShareDialog(activity);
        dialog.setData(new ShareDialog.ShareData(activity.getString(R.string.app_name), config.shareYu,
                config.appIco, config.androidUrl));
        dialog.show();
    }

    public static void contactService(final Activity activity, final String wechat, String qq) {
        // Both IDs are shown, but only the first can be copied from the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("联系客服")
                .setMessage("微信：" + wechat + "\nQQ：" + qq)
                .setNegativeButton("关闭", null)
                .setPositiveButton("复制微信号", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copying through copy records the text, so the app's clipboard check
                        // doesn't offer to search it.
                        copy(activity, wechat);
                        Toast.makeText(activity, "微信号复制成功", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /** Offers the newest version from the configured download address. */
    public void checkVersion() {
        // The address is read once when the dialog is built, not when the button is pressed.
        final String url = new AppConfig(context).apkUpdateUrl;
        new AlertDialog.Builder(context)
                .setTitle("版本更新")
                .setMessage("是否下载最新版本？")
                .setNegativeButton("取消", null)
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the address to whatever app handles ACTION_VIEW for it.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .show();
    }

    public static void showMinScoreHint(String type, int minScore, Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("积分满" + minScore + "才可以兑换")
                .setPositiveButton("知道了", null)
                .show();
    }

    /** Copies copyText and shows the exchange message with its code. */
    public static void copyAndShow(String copyText, Activity activity, String code, String message) {
        // The copy happens before the dialog opens, so the code is already on the clipboard while
        // the user reads the message.
        copy(activity, copyText);
        new AlertDialog.Builder(activity)
                .setTitle("兑换码：" + code)
                .setMessage(message)
                .setPositiveButton("知道了", null)
                .show();
    }

    public void playVideo(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType is used because setData and setType each clear the other.
        intent.setDataAndType(Uri.parse(url), "video/*");
        context.startActivity(intent);
    }

    /** Copies text; the clipboard watch skips what the app copied itself. */
    private static void copy(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(text);
        // Stores the text in the "appCopy" preferences file under the key of the same name,
        // replacing the previous app copy.
        new LocalStore(context, "appCopy").put("appCopy", text);
    }
}
