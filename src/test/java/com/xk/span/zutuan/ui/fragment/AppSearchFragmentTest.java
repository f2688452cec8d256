/*
 * Tests the search tab (tab 1 of a MainActivity opened with the hot keys "连衣裙" and "耳机"). search
 * types into the field, clicks the search bar and returns the Intent started, or null. History
 * lives in the "searchRecord" LocalStore and is shown as tags in flow_search; hot keys are tags in
 * flowlayout.
 */
package com.xk.span.zutuan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.helper.LocalStore;
import com.xk.span.zutuan.ui.activity.MainActivity;
import com.xk.span.zutuan.ui.activity.SearchResultActivity;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import model.Pid;

@RunWith(RobolectricTestRunner.class)
public class AppSearchFragmentTest {
    MainActivity activity;
    View root;
    EditText edit;

    @Before
    public void open() {
        activity = AppTestSupport.openMain(Pid.PidData.newBuilder().addHotKey("连衣裙").addHotKey("耳机").build());
        root = AppTestSupport.showTab(activity, 1).getView();
        edit = (EditText) root.findViewById(R.id.edit_search);
    }

    private Intent search(String text) {
        edit.setText(text);
        AppTestSupport.click(root.findViewById(R.id.linear_search));
        // Returns null when the click started nothing, which is how the empty-field test sees that
        // no search ran.
        return shadowOf(activity).getNextStartedActivity();
    }

    private TagFlowLayout history() {
        return (TagFlowLayout) root.findViewById(R.id.flow_search);
    }

    @Test
    public void searchOpensResultsAndRecordsHistory() {
        // The key passed on is trimmed, but the stored history keeps the text as typed, spaces
        // included.
        Intent intent = search(" 手机 ");
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("手机", intent.getStringExtra("key"));
        assertEquals("app", intent.getStringExtra("tag"));
        assertEquals(Arrays.asList(" 手机 "), new LocalStore(activity, "searchRecord").getRecords(activity));

        TagFlowLayout hot = (TagFlowLayout) root.findViewById(R.id.flowlayout);
        assertEquals("耳机", ((TextView) hot.getChildAt(1)).getText().toString());
        // Clicking a hot tag searches with its text directly and puts that text first in the
        // history.
        AppTestSupport.click(hot.getChildAt(1));
        assertEquals("耳机", shadowOf(activity).getNextStartedActivity().getStringExtra("key"));
        assertEquals("耳机", ((TextView) history().getChildAt(0)).getText().toString());
    }

    @Test
    public void emptyFieldOnlyAsks() {
        assertNull(search(""));
        assertEquals("请输入商品名称", ShadowToast.getTextOfLatestToast());
        // The clear icon stays hidden while the field is empty, shows once text is typed, and
        // clicking it empties the field.
        assertEquals(View.GONE, root.findViewById(R.id.image_delect).getVisibility());
        edit.setText("a");
        assertEquals(View.VISIBLE, root.findViewById(R.id.image_delect).getVisibility());
        AppTestSupport.click(root.findViewById(R.id.image_delect));
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void historyKeepsEightNewestWithoutRepeatsAndClears() {
        // Nine searches keep only the eight newest, newest first, so k1 is dropped. The repeated
        // k5 then leaves the list as it was: it is neither added again nor moved to the front.
        for (int i = 1; i <= 9; i++) {
            search("k" + i);
        }
        search("k5");
        assertEquals(Arrays.asList("k9", "k8", "k7", "k6", "k5", "k4", "k3", "k2"),
                new LocalStore(activity, "searchRecord").getRecords(activity));
        assertEquals(8, history().getChildCount());

        AppTestSupport.click(root.findViewById(R.id.clearSearch));
        // Clearing asks for confirmation; the positive button empties both the tags and the store
        // and hides the clear button.
        AppTestSupport.click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, history().getChildCount());
        assertEquals(0, new LocalStore(activity, "searchRecord").getRecords(activity).size());
        assertEquals(View.GONE, root.findViewById(R.id.clearSearch).getVisibility());
    }
}
