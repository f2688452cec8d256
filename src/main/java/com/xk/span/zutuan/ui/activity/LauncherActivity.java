/*
 * Shows a status text, posts an empty body to the start endpoint, and parses a successful reply as
 * Pid.PidData off the main thread. open then runs on the UI thread. It saves the config through
 * storeConfig, posts a sticky request for the tbId when the user is signed in without one, and
 * starts MainActivity with the data before finishing. Any failure only changes the status text,
 * and there is no retry.
 */
package com.xk.span.zutuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.protobuf.Descriptors;
import com.xk.span.zutuan.BaseActivity;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.helper.HttpCallback;
import com.xk.span.zutuan.helper.LocalStore;
import com.xk.span.zutuan.helper.LoginEvents;
import com.xk.span.zutuan.helper.PrefUtil;
import com.xk.span.zutuan.helper.net.HttpHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import model.Pid;
import okhttp3.Call;
import okhttp3.Response;

/**
 * The start: fetches the start data, stores the app config and opens the main screen.
 */
public class LauncherActivity extends BaseActivity {
    static final String PID_URL = "http://app.backend.example/api/pid";
    TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusText = new TextView(this);
        statusText.setText("加载中...");
        setContentView(statusText);
        HttpHelper.post(this, new byte[0], PID_URL, new HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                showFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                // A non-2xx reply is handled like a connection failure, and its body is never
                // parsed.
                if (!response.isSuccessful()) {
                    showFailure();
                    return;
                }
                final Pid.PidData pidData = Pid.PidData.parseFrom(response.body().bytes());
                // open changes views and starts an activity, so it is moved from the network
                // thread to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        open(pidData);
                    }
                });
            }
        });
    }

    /** Stores the app config in LocalStore "getConfig", each value under its field's JSON name. */
    public static void storeConfig(Context context, Pid.Config config) {
        LocalStore store = new LocalStore(context, "getConfig");
        // Walks every declared field of Config, so a newly added field is stored without changing
        // this method; getField gives the default value for an unset scalar field.
        for (Descriptors.FieldDescriptor field : Pid.Config.getDescriptor().getFields()) {
            Object value = config.getField(field);
            if (value instanceof Integer) {
                store.put(field.getJsonName(), (Integer) value);
            } else if (value instanceof Long) {
                store.put(field.getJsonName(), (Long) value);
            } else {
                // Only int, long and string fields are expected here: any value that is neither
                // Integer nor Long is cast to String.
                store.put(field.getJsonName(), (String) value);
            }
        }
    }

    private void showFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText("无法连接服务器，请检查网络后重试");
            }
        });
    }

    private void open(Pid.PidData pidData) {
        storeConfig(this, pidData.getConfig());
        boolean isLogin = PrefUtil.get(this, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false,
                PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
        String tbId = PrefUtil.get(this, PrefKeys.LoginKeys.STRING_TB_ID.key, "",
                PrefKeys.LoginKeys.STRING_TB_ID.fileName);
        // A signed-in user with no stored tbId gets a sticky event, so a subscriber that registers
        // after this point still receives it.
        if (isLogin && TextUtils.isEmpty(tbId)) {
            EventBus.getDefault().postSticky(new LoginEvents.TbidRequestEvent());
        }
        Intent intent = new Intent(this, MainActivity.class);
        // PidData goes in as a Serializable extra, and MainActivity casts it back from
        // getSerializableExtra.
        intent.putExtra("pidData", pidData);
        startActivity(intent);
        // finish removes the launcher, so Back from the main screen does not return to it.
        finish();
    }
}
