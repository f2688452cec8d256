/*
 * Tests the launcher's start. With the login flag set, the launcher gets pid data from the stub
 * server and starts MainActivity with it as the "pidData" extra. It also stores config values
 * readable through AppConfig and posts a sticky TbidRequestEvent. When the pid request fails, it
 * stays open with a message and starts nothing.
 */
package com.xk.span.zutuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.xk.span.zutuan.AppTestSupport;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.helper.AppConfig;
import com.xk.span.zutuan.helper.LoginEvents;
import com.xk.span.zutuan.helper.PrefUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import model.Pid;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void startStoresConfigAndOpensMainTabs() {
        AppTestSupport.startServer();
        // Sets the login flag before the launcher is built, so its setup runs for a signed-in
        // user.
        PrefUtil.put(RuntimeEnvironment.getApplication(),
                PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, true, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The start follows an asynchronous answer, so peek polls without taking the Intent off
        // the queue; the next line then takes it.
        AppTestSupport.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Pid.PidData pidData = (Pid.PidData) intent.getSerializableExtra("pidData");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        // A new AppConfig reads back what was stored, so equal fields show the launcher persisted
        // the values it received.
        AppConfig config = new AppConfig(launcher);
        assertEquals(pidData.getConfig().getAndroidPid(), config.androidPid);
        assertEquals(pidData.getConfig().getApkUpdateUrl(), config.apkUpdateUrl);
        assertEquals(pidData.getConfig().getInviteMinScore(), config.inviteMinScore);
        // removeStickyEvent returns the removed event, so non-null proves it was posted; removing
        // it also keeps it from reaching later tests.
        assertNotNull(EventBus.getDefault().removeStickyEvent(LoginEvents.TbidRequestEvent.class));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(3, main.viewPager.getAdapter().getCount());
        assertEquals("我的", main.viewPager.getAdapter().getPageTitle(2));
    }

    @Test
    public void serverFailureKeepsLauncherWithMessage() {
        AppTestSupport.startServer();
        // Only the next request to "/api/pid" fails, so the launcher's first fetch is the one that
        // fails.
        StubServer.failNext(1, "/api/pid");
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AppTestSupport.waitFor(() -> launcher.statusText.getText().toString().startsWith("无法连接"));
        // A null next Intent means the launcher started no activity.
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }
}
