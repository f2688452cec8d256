/*
 * Checks the prompt MainActivity raises for clipboard text. Copied text appears in an AlertDialog
 * whose positive button starts a search with that text as "key", and the same text is not offered
 * twice. Text the app copied itself, recorded under "appCopy", is passed over. A new
 * ClipboardWatcher on the activity runs the check again.
 */
package com.xk.span.zutuan.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import model.Pid;

@RunWith(RobolectricTestRunner.class)
public class ClipboardWatcherTest {

    /**
     * Goes through the application's ClipboardManager, so the activity reads the same clip.
     */
    private static void copy(String text) {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("t", text));
    }

    @Test
    public void copiedTextOffersSearchOnce() {
        copy("蓝牙耳机");
        MainActivity activity = AppTestSupport.openMain(Pid.PidData.getDefaultInstance());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("蓝牙耳机", shadowOf(dialog).getMessage().toString());
        AppTestSupport.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("蓝牙耳机", intent.getStringExtra("key"));

        new ClipboardWatcher(activity);
        // The text is unchanged, so no new dialog appears and the latest one is still the first.
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void textTheAppCopiedIsSkipped() {
        Context context = RuntimeEnvironment.getApplication();
        copy("mm_1");
        // The clipboard now matches the stored app copy, so opening the main page shows no prompt.
        new LocalStore(context, "appCopy").put("appCopy", "mm_1");
        MainActivity activity = AppTestSupport.openMain(Pid.PidData.getDefaultInstance());
        Dialog before = ShadowAlertDialog.getLatestDialog();
        assertEquals(null, before);
        copy("新内容");
        new ClipboardWatcher(activity);
        // Once the clipboard differs from the stored copy, the watcher prompts again.
        assertNotSame(before, ShadowAlertDialog.getLatestDialog());
    }
}
