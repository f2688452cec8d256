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

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import model.Pid;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Opens the app's screens as the start does, and runs the stub server for tests that need it. */
public class AppTestSupport {
    private static StubServer server;

    /** The stub server on ports 80 and 443, where stubs/hosts points the app's hosts; its state reset. */
    public static void startServer() {
        try {
            if (server == null) {
                server = StubServer.start();
            }
            StubServer.reset();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the condition holds (answers arrive on other threads), 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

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
