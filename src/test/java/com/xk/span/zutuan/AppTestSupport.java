/*
 * Test helpers for Robolectric. A stub server is started once per sandbox and reset for each test.
 * The app's screens are opened the way the start does, either by running LauncherActivity or by
 * storing the config and building MainActivity directly. Replies arrive on network threads, so
 * waitFor drives the main looper until the expected state appears. Preferences written by signIn
 * and server data chosen by startServer must be in place before the screen under test is opened.
 */
package com.xk.span.zutuan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xk.span.zutuan.adapter.BaseChildAdapter;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.helper.PrefUtil;
import com.xk.span.zutuan.model.GoodsSearchData;
import com.xk.span.zutuan.ui.activity.LauncherActivity;
import com.xk.span.zutuan.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import model.Pid;
import model.ShopInfor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Opens the app's screens as the start does, and runs the stub server for tests that need it. */
public class AppTestSupport {
    /**
     * Close action of the server this sandbox started; it is also stored in a JVM-wide system
     * property so that other sandboxes can find it.
     */
    private static AutoCloseable server;

    /**
     * The stub server on ports 80 and 443, where stubs/hosts points the app's hosts; its state reset.
     * Each Robolectric sandbox (e.g. another graphics mode) has its own copy of these classes, so the
     * server of another sandbox, named by a JVM-wide property, is stopped to free the ports.
     */
    public static void startServer() {
        try {
            Object running = System.getProperties().get("stubserver.running");
            // A server is started only when this sandbox has none, or when another sandbox's
            // server holds the ports.
            if (server == null || running != server) {
                if (running != null) {
                    ((AutoCloseable) running).close();
                }
                // The method reference keeps only the started server's stop action, as an
                // AutoCloseable.
                server = StubServer.start()::stop;
                System.getProperties().put("stubserver.running", server);
            }
            // The reset runs on every call, so each test begins with fresh server state even when
            // the server is reused.
            StubServer.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stub server with the data of stubs/data plus count items made from the JSON object template
     * (itemIds 900000001 on, titles "item1" on), for lists longer than a page.
     */
    public static void startServer(int count, String template) {
        // The current data directory is saved here and restored in finally, so the extended data
        // is used for this start only.
        String data = System.getProperty("stub.data");
        try {
            Path dir = Files.createTempDirectory("stubdata");
            JsonArray items = JsonParser.parseString(Files.readString(Path.of(data, "items.json"))).getAsJsonArray();
            // For example, a count of 3 adds itemIds 900000001 to 900000003 with titles item1 to
            // item3, and a count of 0 copies the data unchanged.
            for (int i = 1; i <= count; i++) {
                JsonObject item = JsonParser.parseString(template).getAsJsonObject();
                item.addProperty("itemId", 900000000L + i);
                item.addProperty("showTitle", "item" + i);
                items.add(item);
            }
            // The stub sees only these three files, taken from the saved directory plus the
            // generated items.
            Files.writeString(dir.resolve("items.json"), items.toString());
            Files.copy(Path.of(data, "config.json"), dir.resolve("config.json"));
            Files.copy(Path.of(data, "users.json"), dir.resolve("users.json"));
            // The property points at the temporary directory only for the duration of the
            // startServer call.
            System.setProperty("stub.data", dir.toString());
            startServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            System.setProperty("stub.data", data);
        }
    }

    /** Stops the stub server, so the app's requests fail to connect, until the next startServer. */
    public static void stopServer() {
        // Does nothing when no server was started in this sandbox.
        if (server != null) {
            try {
                server.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Clearing the property lets a later startServer start a new server instead of closing
            // one that is already stopped.
            System.getProperties().remove("stubserver.running");
            server = null;
        }
    }

    /** Runs the main looper until the condition holds (answers arrive on other threads), 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time. Each round, idleFor advances the paused looper by 50
        // ms so that delayed posts run, and the sleep gives network threads time to deliver.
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

    /** Runs the start (LauncherActivity, which stores the config) and returns the start data it passes on. */
    public static Pid.PidData fetchPidData() {
        // setup runs the launcher from create to resume, which sends the start request.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher starts MainActivity only after the reply has been parsed, so a started
        // intent signals that the start is complete.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent that peek only looked at.
        return (Pid.PidData) shadowOf(launcher).getNextStartedActivity().getSerializableExtra("pidData");
    }

    /** Marks another app as installed on the device. */
    public static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registered with the shadow package manager, so the app's package lookups find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The first result of the stub server's search for key, as the app's search reads it. */
    public static GoodsSearchData.ResultBean.ItemsBean searchItem(String key) throws IOException {
        // Sends the keyword as a serialized ShopSearchParams and reads the JSON reply into
        // GoodsSearchData with Gson; a reply with no items throws at get(0).
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf"),
                ShopInfor.ShopSearchParams.newBuilder().setKeyword(key).build().toByteArray());
        Request request = new Request.Builder().url("http://app.shop.example/api/search").post(body).build();
        // try-with-resources closes the response after the body has been read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), GoodsSearchData.class).getResult().getItems().get(0);
        }
    }

    /**
     * Skips the launcher. It stores the config as the launcher does, so screens that read it find
     * it, then builds MainActivity with the given data; no TbidRequestEvent is posted.
     */
    public static MainActivity openMain(Pid.PidData pidData) {
        LauncherActivity.storeConfig(RuntimeEnvironment.getApplication(), pidData.getConfig());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pidData", pidData);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the start against the stub server and opens the main screen it starts. */
    public static MainActivity start() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        // The launcher's started intent is reused, so MainActivity gets the same pidData extra.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** Stores a sign-in of the stub user nick as the app does; tbId null for one that has none yet. */
    public static void signIn(String nick, String tbId) {
        Context context = RuntimeEnvironment.getApplication();
        // Every value is written to the file named "login", not through each key's fileName.
        PrefUtil.put(context, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, true, "login");
        PrefUtil.put(context, PrefKeys.LoginKeys.STRING_OPENID.key, "openid-" + nick, "login");
        PrefUtil.put(context, PrefKeys.LoginKeys.STRING_USER_NAME.key, nick, "login");
        PrefUtil.put(context, PrefKeys.LoginKeys.STRING_USER_ICON.key, "https://avatar.example/" + nick + ".png", "login");
        // With no tbId stored, the next start sees a signed-in user without a tbId.
        if (tbId != null) PrefUtil.put(context, PrefKeys.LoginKeys.STRING_TB_ID.key, tbId, "login");
    }

    /** Selects main tab index and returns its fragment. */
    public static Fragment showTab(MainActivity activity, int index) {
        activity.viewPager.setCurrentItem(index);
        // idle runs pending main-looper work, so the selected page is shown before its fragment is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return ((BaseChildAdapter) activity.viewPager.getAdapter()).getItem(index);
    }

    /** Scrolls the list to position and returns that row's view. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // 100 ms of looper time lets the RecyclerView lay out the scrolled rows; if the position
        // has no view holder yet, the null causes an exception.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void click(View view) {
        view.performClick();
        // idle runs whatever the click posted to the main thread before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
