package com.xk.span.zutuan;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.xk.span.zutuan.adapter.BaseChildAdapter;
import com.xk.span.zutuan.ui.activity.LauncherActivity;
import com.xk.span.zutuan.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import model.Pid;

import static org.robolectric.Shadows.shadowOf;

/** Opens the app's main screen as the start does, for tests that need no server. */
public class AppTestSupport {

    public static MainActivity openMain(Pid.PidData pidData) {
        LauncherActivity.storeConfig(RuntimeEnvironment.getApplication(), pidData.getConfig());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pidData", pidData);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Selects main tab index and returns its fragment. */
    public static Fragment showTab(MainActivity activity, int index) {
        activity.viewPager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return ((BaseChildAdapter) activity.viewPager.getAdapter()).getItem(index);
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
