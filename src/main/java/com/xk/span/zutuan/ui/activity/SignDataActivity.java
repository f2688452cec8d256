/*
 * Counts sign-ins for each user in preferences. The day count and the last signed date are stored
 * under keys ending in the openid, so each account keeps its own record. sign raises the count
 * only when the stored date differs from today, then showDays redraws the count and disables the
 * button for the rest of the day.
 */
package com.xk.span.zutuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xk.span.zutuan.BaseActivity;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.helper.AppConfig;
import com.xk.span.zutuan.helper.PrefUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The sign page: the sign rule, the days signed, and a sign that counts once a day.
 */
public class SignDataActivity extends BaseActivity {
    private String dayKey;
    private String dateKey;
    private TextView daysText;
    private Button signButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String openid = PrefUtil.get(this, PrefKeys.LoginKeys.STRING_OPENID.key, "1", PrefKeys.LoginKeys.STRING_OPENID.fileName);
        // With no stored openid, the default "1" makes every signed-out use share one record.
        dayKey = PrefKeys.SignKeys.INT_SIGN_DAY.key + openid;
        dateKey = "signDate" + openid;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView rule = new TextView(this);
        rule.setText(new AppConfig(this).signRule);
        layout.addView(rule);
        daysText = new TextView(this);
        layout.addView(daysText);
        signButton = new Button(this);
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign();
            }
        });
        layout.addView(signButton);
        setContentView(layout);
        showDays();
    }

    private String today() {
        // Device-local date in a fixed pattern, so two calls on the same calendar day compare
        // equal and a call after midnight does not.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    private void sign() {
        String file = PrefKeys.SignKeys.INT_SIGN_DAY.fileName;
        // The empty default means a user who has never signed always differs from today. For
        // example, a stored count of 2 with yesterday's date becomes 3 with today's date.
        if (!today().equals(PrefUtil.get(this, dateKey, "", file))) {
            PrefUtil.put(this, dayKey, PrefUtil.get(this, dayKey, 0, file) + 1, file);
            // The date is written after the count, and it is the date alone that blocks a second
            // sign today.
            PrefUtil.put(this, dateKey, today(), file);
        }
        showDays();
    }

    private void showDays() {
        String file = PrefKeys.SignKeys.INT_SIGN_DAY.fileName;
        daysText.setText("已签到 " + PrefUtil.get(this, dayKey, 0, file) + " 天");
        boolean signedToday = today().equals(PrefUtil.get(this, dateKey, "", file));
        // The button stays disabled until the next onCreate finds a new day, because nothing
        // re-checks the date while the screen is open.
        signButton.setEnabled(!signedToday);
        signButton.setText(signedToday ? "今日已签到" : "签到");
    }
}
