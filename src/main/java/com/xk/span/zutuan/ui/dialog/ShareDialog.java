/*
 * Bottom share sheet that shows a grid of share targets. The grid is built from the shareIcons and
 * shareLabels tables in CopiedTextHandler. Tapping a cell passes the ShareData set through setData
 * to shareOneKey in the common ShareDialog, for the platform at that position, and then dismisses
 * the sheet. setData must be called before the user taps; until then taps do nothing and the sheet
 * stays open.
 */
package com.xk.span.zutuan.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.xk.span.zutuan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDialog extends BaseDialog {
    private Context context;
    GridView gridView;
    SimpleAdapter adapter;
    ShareData data;

    public ShareDialog(Context context) {
        super(context);
        this.context = context;
        setContentView(getLayoutInflater().inflate(R.layout.dialog_bottom_share, null));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Uses the window field prepared by BaseDialog to anchor the full-width sheet to the
        // bottom edge.
        window.setGravity(Gravity.BOTTOM);

        List<Map<String, Object>> data_list = new ArrayList<>();
        // The loop length comes from shareIcons, so shareLabels needs at least that many entries.
        // Each map's ItemImage and ItemText keys are bound to image_share and text_share by the
        // adapter.
        for (int i = 0; i < com.xk.span.zutuan.common.CopiedTextHandler.shareIcons.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("ItemImage", com.xk.span.zutuan.common.CopiedTextHandler.shareIcons[i]);
            map.put("ItemText", com.xk.span.zutuan.common.CopiedTextHandler.shareLabels[i]);
            data_list.add(map);
        }

        gridView = (GridView) findViewById(R.id.share_gridView);
        adapter = new SimpleAdapter(context, data_list,
                R.layout.item_grid_share, new String[]{"ItemImage", "ItemText"},
                new int[]{R.id.image_share, R.id.text_share});
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning before dismiss keeps the sheet open when no data has been set.
                if (data == null) return;

                // Grid positions 0 to 3 map to QQ, QZone, WeChat and WeChat Moments in that order,
                // so the icon table must follow the same order. Any other position only dismisses.
                switch (position) {
                    case 0:
                        com.xk.span.zutuan.common.ShareDialog.shareOneKey(QQ.NAME, context, data
                                .title, data
                                .text, data
                                .imageUrl, data.url);

                        break;
                    case 1:
                        com.xk.span.zutuan.common.ShareDialog.shareOneKey(QZone.NAME, context, data
                                .title, data
                                .text, data
                                .imageUrl, data.url);
                        break;
                    case 2:
                        com.xk.span.zutuan.common.ShareDialog.shareOneKey(Wechat.NAME, context, data
                                .title, data
                                .text, data
                                .imageUrl, data.url);
                        break;
                    case 3:
                        com.xk.span.zutuan.common.ShareDialog.shareOneKey(WechatMoments.NAME, context, data
                                .title, data
                                .text, data
                                .imageUrl, data.url);
                        break;
                }

                dismiss();
            }
        });
    }

    public void setData(ShareData data) {
        this.data = data;
    }

    /**
     * Holds the four share values. The fields are package-private and are read directly by the
     * click listener.
     */
    public static class ShareData {
        String title;
        String text;
        String imageUrl;
        String url;

        public ShareData(String title, String text, String imageUrl, String url) {
            this.title = title;
            this.text = text;
            this.imageUrl = imageUrl;
            this.url = url;
        }
    }
}
